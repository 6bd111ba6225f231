package ci.mdt.mobile

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.robolectric.Shadows.shadowOf

/**
 * Wraps createAndroidComposeRule<ComponentActivity>(): the app manifest does not declare
 * ComponentActivity, so it is added to Robolectric's package manager before the rule launches it.
 */
fun withComponentActivity(rule: TestRule): RuleChain = RuleChain.outerRule { base, _ ->
    val app = ApplicationProvider.getApplicationContext<Application>()
    shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    base
}.around(rule)
