// Stand-in for Android's service host, which Robolectric lacks: Robolectric only records a started
// service. This shadow also runs the app's own services in this process: each start creates the
// service and delivers its onStartCommand, as the system would in the service's own process.
package ci.mdt.mobile.stubs

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Handler
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl

@Implements(className = ShadowContextImpl.CLASS_NAME)
class ShadowServiceHost : ShadowContextImpl() {
    @Implementation
    override fun startService(service: Intent): ComponentName? {
        val name = super.startService(service) ?: return null
        if (name.packageName != RuntimeEnvironment.getApplication().packageName) return name
        // The service runs on the main thread, whichever thread started it.
        Handler(Looper.getMainLooper()).post {
            Robolectric.buildService(Class.forName(name.className).asSubclass(Service::class.java), service)
                .create().startCommand(0, 1)
        }
        return name
    }
}
