/*
 * Checks DriverArrivalAlarm.update against pairs of distance and fix age. It must ring only for a
 * distance from 0 up to but not including 2 m with an age from 0 to 5000 ms inclusive. Negative
 * ages, negative distances and NaN must not ring.
 */
package ci.mdt.mobile.geo

import org.junit.Assert.assertEquals
import org.junit.Test

class DriverArrivalAlarmTest {
    @Test
    fun ringsUnderTwoMetresWithAFixAtMostFiveSecondsOld() {
        val alarm = DriverArrivalAlarm()
        val cases = listOf(
            (1.99 to 0L) to true,
            (0.0 to 5_000L) to true,
            (2.0 to 0L) to false,
            (1.0 to 5_001L) to false,
            (1.0 to -1L) to false,
            (-0.5 to 0L) to false,
            (Double.NaN to 0L) to false,
        )
        assertEquals(cases.map { it.second }, cases.map { (input, _) -> alarm.update(input.first, input.second) })
    }
}
