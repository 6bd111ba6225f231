package ci.mdt.mobile.geo

/**
 * Alarme d'arrivée pour le conducteur.
 * Vraie dans un périmètre de 2 m, pour une position datant d'au plus 5 s.
 */
class DriverArrivalAlarm {

    /**
     * NaN, infinite or negative distances and future-dated fixes never trigger the alarm.
     */
    fun update(distanceMetres: Double, fixAgeMillis: Long): Boolean =
        distanceMetres.isFinite() && distanceMetres >= 0.0 && distanceMetres < 2.0 &&
            fixAgeMillis in 0L..5000L
}
