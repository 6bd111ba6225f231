/*
 * Writes text to a DXF file as US-ASCII, escaping other characters, then passes the file to
 * AutoCadDxfCompat.validateAndRepair.
 */
package ci.mdt.mobile.templates

import ci.mdt.mobile.cad.AutoCadDxfCompat
import java.io.File
import java.io.IOException
import java.util.Locale
import kotlin.text.Charsets
import kotlin.text.padStart

object TemplateDxfTextEncoding {
    @Throws(IOException::class)
    fun write(out: File, content: String) {
        out.parentFile?.mkdirs()
        out.bufferedWriter(Charsets.US_ASCII).use { writer ->
            for (character in content) {
                // Les caractères non ASCII sont écrits sous la forme \U+XXXX.
                if (character.code < 128) writer.write(character.code) else {
                    // For example, 'é' (code 233) becomes \U+00E9: the hex digits are uppercased
                    // with Locale.ROOT and padded to four.
                    writer.write("\\U+${Integer.toString(character.code, 16).uppercase(Locale.ROOT).padStart(4, '0')}")
                }
            }
        }
        // This runs only after use has closed the writer, so the file is complete.
        AutoCadDxfCompat.validateAndRepair(out)
    }

}
