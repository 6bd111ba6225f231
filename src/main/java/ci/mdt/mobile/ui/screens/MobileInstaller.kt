/*
 * Runs the app's self-update and publishes its progress through state. start moves the state from
 * Ready or Failed to Downloading, then works on the IO scope. It rebuilds the update APK from the
 * installed base APK plus ranged downloads, checks it against the installed package, records an
 * archive entry keyed by the installer session id, and commits the APK to PackageInstaller with a
 * broadcast callback. The receiver passes results back through receive. receive either reconciles
 * the archive after the package is replaced or maps the installer status onto the state. Every
 * archive access is serialised on archiveLock, because these steps run on separate coroutines.
 */
package ci.mdt.mobile.ui.screens

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// Downloads, rebuilds and verifies the update APK, archives the installed version,
// then hands the APK to PackageInstaller.
internal object MobileInstaller {
    /**
     * Extra that carries the session id into the callback Intent, so complete can discard the
     * archive entry of a session that failed.
     */
    private const val UPDATE_SESSION = "ci.mdt.mobile.UPDATE_SESSION"
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope, so later start and
     * receive calls still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Guards each MobileUpdateArchive call (reconcile, prepare, discard), since these may run at
     * the same time on different IO threads.
     */
    private val archiveLock = Any()
    private val status = MutableStateFlow<InstallState>(InstallState.Ready)
    val state: StateFlow<InstallState> = status.asStateFlow()

    /**
     * Builds a new MobileUpdateArchive on each call, always over the same update-archive directory
     * under noBackupFilesDir.
     */
    private fun archive(context: Context) = MobileUpdateArchive(File(context.noBackupFilesDir, "update-archive"))

    /**
     * Uses applicationContext so the background work holds no Activity.
     */
    fun reconcileArchive(context: Context) {
        val application = context.applicationContext
        scope.launch { reconcile(application) }
    }

    private fun reconcile(context: Context) {
        synchronized(archiveLock) {
            // Best-effort: any failure is ignored.
            runCatching {
                @Suppress("DEPRECATION")
                val version = context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
                // Passes the installed version code and the ids of this app's own open installer
                // sessions.
                archive(context).reconcile(version, context.packageManager.packageInstaller.mySessions.map { it.sessionId }.toSet())
            }
        }
    }

    fun start(context: Context, release: MobileUpdate) {
        // Reading the state and then calling compareAndSet lets only one caller win. If two taps
        // both read Ready, only the first compareAndSet succeeds and the second returns. Calls
        // made while Downloading, Installing or awaiting Confirmation return at once.
        val current = status.value
        if ((current !is InstallState.Ready && current !is InstallState.Failed) ||
            !status.compareAndSet(
                current,
                InstallState.Downloading(0)
            )
        ) return
        val application = context.applicationContext
        scope.launch {
            var temporary: File? = null
            try {
                // Clears temporary APKs left by runs whose finally block never ran, for example
                // after the process was killed.
                application.cacheDir.listFiles()?.forEach {
                    if (it.name.startsWith("mdt-update-") && it.name.endsWith(".apk")) {
                        it.delete()
                    }
                }
                temporary = File.createTempFile("mdt-update-", ".apk", application.cacheDir)
                // The rebuild reads only the base APK at sourceDir, so installs that have split
                // APKs are refused, and the message reaches the user as Failed.
                if (!application.applicationInfo.splitSourceDirs.isNullOrEmpty()) {
                    throw IOException("Mettez à jour cette installation de Module DT Mobile depuis sa source d’origine.")
                }
                // Receives the installed base APK, the target file, the expected total size, a
                // fetcher for byte ranges and a progress callback that publishes Downloading.
                MobileApkUpdate.rebuild(
                    File(application.applicationInfo.sourceDir),
                    temporary,
                    release.bytes,
                    { offset, end, output -> downloadRange(release.bytes, offset, end, output) },
                ) { value -> status.value = InstallState.Downloading(value) }
                verify(application, release, temporary)
                install(application, temporary, release.code)
            } catch (exception: IOException) {
                failed(exception.message ?: "La mise à jour n’a pas pu être préparée.")
            } catch (exception: Exception) {
                failed("Android n’a pas pu lancer la mise à jour. Réessayez depuis Module DT Mobile.")
            } finally {
                // Covers the failure paths; on success install has already deleted the file after
                // copying it.
                temporary?.delete()
            }
        }
    }

    // Copies bytes [offset, end) of the published APK into output.
    private fun downloadRange(apkBytes: Long, offset: Long, end: Long, output: OutputStream) {
        val connection = URL("https://downloads.example/download/mobile")
            .openConnection() as HttpsURLConnection
        try {
            connection.connectTimeout = 12_000
            connection.readTimeout = 30_000
            // Without following redirects, a redirect fails the 206 check below.
            connection.instanceFollowRedirects = false
            // Identity encoding makes contentLengthLong equal the raw byte count of the range.
            connection.setRequestProperty("Accept-Encoding", "identity")
            // Holds the Content-Range form; the request header swaps the space for "=". For offset
            // 0, end 100 and apkBytes 5000, it sends Range "bytes=0-99" and expects Content-Range
            // "bytes 0-99/5000" and a length of 100.
            val range = "bytes $offset-${end - 1}"
            connection.setRequestProperty("Range", range.replace(' ', '='))
            val length = end - offset
            // Any mismatch means the published file no longer has the size the release announced,
            // or the server ignored the range.
            if (connection.responseCode != HttpURLConnection.HTTP_PARTIAL ||
                connection.getHeaderField("Content-Range") != "$range/$apkBytes" ||
                connection.contentLengthLong != length
            ) {
                throw IOException("La version disponible a changé. Rouvrez l’accueil et réessayez.")
            }
            connection.inputStream.use { input ->
                val buffer = ByteArray(minOf(length, 128L * 1024L).toInt())
                var remaining = length
                // Reads exactly length bytes; a read never asks for more than remaining, and early
                // end of stream throws.
                while (remaining > 0) {
                    val read = input.read(
                        buffer,
                        0,
                        minOf(remaining, buffer.size.toLong()).toInt()
                    )
                    if (read < 0) throw IOException("La mise à jour est incomplète. Réessayez.")
                    output.write(buffer, 0, read)
                    remaining -= read
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun verify(context: Context, release: MobileUpdate, apk: File) {
        val packageManager = context.packageManager
        @Suppress("DEPRECATION")
        val installed = packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        @Suppress("DEPRECATION")
        val archived = packageManager.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNING_CERTIFICATES)
            ?: throw IOException("Le paquet de mise à jour est illisible.")
        // An empty installed signer set is rejected, so two empty sets never count as a match.
        val installedSigners = installed.signingInfo?.apkContentsSigners?.toSet().orEmpty()
        val archivedSigners = archived.signingInfo?.apkContentsSigners?.toSet().orEmpty()
        // Requires the same package, exactly the version code the release announced, a code
        // strictly above the installed one, and identical signer sets.
        if (archived.packageName != installed.packageName ||
            archived.longVersionCode != release.code ||
            archived.longVersionCode <= installed.longVersionCode ||
            installedSigners.isEmpty() ||
            installedSigners != archivedSigners
        ) {
            throw IOException("Le fichier reçu ne correspond pas à la mise à jour officielle de MDT Mobile.")
        }
    }

    private fun install(context: Context, apk: File, targetVersion: Long) {
        val installer = context.packageManager.packageInstaller
        @Suppress("DEPRECATION")
        val installed = context.packageManager.getPackageInfo(context.packageName, 0)
        // applicationInfo is nullable on PackageInfo; without it there is no base APK to archive.
        val source = installed.applicationInfo ?: throw IOException("La version installée de Module DT Mobile est introuvable.")
        val parameters = PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL
        ).apply {
            setAppPackageName(context.packageName)
            setSize(apk.length())
            // Only asks to skip confirmation; if Android still needs it, complete handles
            // STATUS_PENDING_USER_ACTION.
            setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        }
        // The session is created first because its id keys the archive entry and the callback.
        val id = installer.createSession(parameters)
        var published = false
        try {
            synchronized(archiveLock) {
                try {
                    // The current base APK and both version codes are archived before any bytes
                    // are written or committed.
                    archive(context).prepare(
                        File(source.sourceDir),
                        installed.longVersionCode,
                        targetVersion,
                        id
                    )
                } catch (exception: IOException) {
                    throw IOException("La sauvegarde de la version actuelle a échoué. Vérifiez l’espace disponible.", exception)
                }
            }
            installer.openSession(id).use { session ->
                session.openWrite("base.apk", 0, apk.length()).use { output ->
                    apk.inputStream().use { input -> input.copyTo(output, 128 * 1024) }
                    session.fsync(output)
                }
                // The bytes now live in the session, so the cache copy is removed at once.
                apk.delete()
                // The session id as request code gives each session its own PendingIntent.
                // FLAG_MUTABLE lets the installer add EXTRA_STATUS and other extras to the intent.
                val callback = PendingIntent.getBroadcast(
                    context,
                    id,
                    Intent(context, MobileInstallReceiver::class.java)
                        .putExtra(UPDATE_SESSION, id),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                )
                // Set before commit, so the callback's result cannot be overwritten by this
                // assignment afterwards.
                status.value = InstallState.Installing
                session.commit(callback.intentSender)
                // Set only once commit returns; any exception before this leaves the session to
                // the finally block.
                published = true
            }
        } finally {
            if (!published) {
                // The session was never committed: abandon it and drop its archive entry.
                runCatching { installer.abandonSession(id) }
                synchronized(archiveLock) { archive(context).discard(id) }
            }
        }
    }

    /**
     * Moves only from this exact Confirmation to Installing. It returns false if the state has
     * since changed, so the confirmation prompt is taken at most once.
     */
    fun takeConfirmation(pending: InstallState.Confirmation): Boolean =
        status.compareAndSet(pending, InstallState.Installing)

    fun failed(message: String) {
        status.value = InstallState.Failed(message)
    }

    private fun complete(context: Context, result: Intent) {
        // A missing status is treated as STATUS_FAILURE.
        val outcome = result.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        // The archive entry is kept on success or pending confirmation and discarded for every
        // other outcome; a missing session extra (-1) skips the discard.
        if (outcome != PackageInstaller.STATUS_PENDING_USER_ACTION && outcome != PackageInstaller.STATUS_SUCCESS) {
            result.getIntExtra(UPDATE_SESSION, -1).takeIf { it >= 0 }
                ?.let { session -> synchronized(archiveLock) { archive(context).discard(session) } }
        }
        when (outcome) {
            PackageInstaller.STATUS_SUCCESS -> {
                // Reconciles on this coroutine before Ready is published.
                reconcile(context)
                status.value = InstallState.Ready
            }
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val prompt = result.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                if (prompt == null) failed("Android n’a pas fourni l’écran de confirmation.") else
                    status.value = InstallState.Confirmation(prompt)
            }
            PackageInstaller.STATUS_FAILURE_ABORTED -> failed("L’installation a été annulée.")
            else -> failed("Android a refusé l’installation. Vous pouvez réessayer depuis Module DT Mobile.")
        }
    }

    /**
     * finished runs in finally, so the caller is told the work has ended even when it throws.
     */
    fun receive(context: Context, intent: Intent, finished: () -> Unit) {
        scope.launch {
            try {
                // After the app is replaced, only the archive is reconciled; every other intent is
                // treated as an installer callback.
                if (intent.action == Intent.ACTION_MY_PACKAGE_REPLACED) {
                    reconcile(context)
                } else {
                    complete(context, intent)
                }
            } finally {
                finished()
            }
        }
    }
}
