/*
 * Passes each install broadcast to MobileInstaller.receive, holding the broadcast open via goAsync
 * until the supplied callback finishes it.
 */
package ci.mdt.mobile.ui.screens

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class MobileInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val pending = goAsync()
        MobileInstaller.receive(context.applicationContext, intent) { pending.finish() }
    }
}
