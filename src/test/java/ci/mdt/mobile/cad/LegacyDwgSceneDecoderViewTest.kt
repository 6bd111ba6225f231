/*
 * Decodes a file made of a six-character header followed by 128 zero bytes through
 * LegacyDwgSceneDecoderView, and records each callback as a string. Without disposal, the test
 * expects a 5 percent progress event followed by an error saying the native library is
 * unavailable. When disposeDecoder is called right after decode, no callback must reach the list
 * at all.
 */
package ci.mdt.mobile.cad

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LegacyDwgSceneDecoderViewTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun dwgPathEndsInTheUnavailableMessageAndNothingArrivesAfterDisposal() {
        val dwg = tmp.newFile("plan.dwg").apply { writeBytes("AC1032".toByteArray() + ByteArray(128)) }
        val events = ArrayList<String>()
        val callbacks = object : LegacyDwgSceneDecoderView.Callbacks {
            override fun onProgress(percent: Int, stage: String) { events += "progress $percent" }
            override fun onReady(loaded: CadScene, statsJson: String) { events += "ready" }
            override fun onError(message: String) { events += message }
        }
        fun run(dispose: Boolean): List<String> {
            events.clear()
            val decoder = LegacyDwgSceneDecoderView(ApplicationProvider.getApplicationContext(), callbacks)
            decoder.decode(dwg)
            if (dispose) decoder.disposeDecoder()
            // The sleep gives the decoding work time to finish, and idling the main looper runs
            // any callbacks posted to it. Without both steps, events could arrive after the list
            // has been copied.
            Thread.sleep(300)
            shadowOf(Looper.getMainLooper()).idle()
            return events.toList()
        }
        assertEquals(listOf("progress 5", "Lecture DWG impossible : Bibliothèque native MDT indisponible"), run(dispose = false))
        assertEquals(emptyList<String>(), run(dispose = true))
    }
}
