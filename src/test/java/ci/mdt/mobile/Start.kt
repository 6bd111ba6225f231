package ci.mdt.mobile

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app the way a launcher does, or, with -Dstart.file=PATH, the way a file manager opens
 * a plan with it (ACTION_VIEW on that file). Once the screen has settled it saves
 * target/start.png and prints the texts on the screen. Not a test (surefire's default includes
 * skip it): mvn -q -o test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        RuntimeEnvironment.setQualifiers("w411dp-h891dp") // a phone's screen
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val path = System.getProperty("start.file")?.takeIf { it.isNotBlank() }
        val intent = if (path == null) {
            app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        } else {
            val file = File(path).absoluteFile
            val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())
            Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), type ?: "application/octet-stream")
        }
        // The activity that the manifest's intent filters choose for this intent.
        val target = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        intent.setClassName(target.packageName, target.name)
        @Suppress("UNCHECKED_CAST")
        println("Démarrage : $intent")
        val activity = Robolectric.buildActivity(Class.forName(target.name) as Class<Activity>, intent).setup().get()

        // Settled: the texts stay the same for one second (background work posts to the main looper).
        var texts = emptyList<String>()
        var still = 0
        val end = System.currentTimeMillis() + 30_000
        while (still < 10 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
            val now = texts(activity.window.decorView)
            if (now == texts && now.isNotEmpty()) still++ else still = 0
            texts = now
        }

        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start.png").absoluteFile
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Écran (${root.width}×${root.height}) enregistré : $png")
        texts.forEach(::println)
    }

    /** Texts of the view tree and of the Compose semantics trees it holds, in screen order. */
    private fun texts(view: View): List<String> = when {
        view is ViewRootForTest -> semantics(view.semanticsOwner.unmergedRootSemanticsNode)
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }.filter { it.isNotBlank() }

    private fun semantics(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)) +
            node.children.flatMap(::semantics)
}
