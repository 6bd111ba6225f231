/*
 * Converts an ML Kit Text result into an OcrCoordinateParser.Layout and resumes the waiting read
 * with it. Lines and elements are flattened across all blocks in recognizer order. Each keeps its
 * text, its bounding box and a slope from its corner points. The bitmap supplies only the page
 * width and height.
 */
package ci.mdt.mobile.scan

import android.graphics.Bitmap
import com.google.mlkit.vision.text.Text
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class ReadSuccessFunction(
    private val continuation: Continuation<OcrCoordinateParser.Layout>,
    private val bitmap: Bitmap,
) : (Text) -> Unit {
    override fun invoke(text: Text) {
        val lines = ArrayList<OcrCoordinateParser.LayoutLine>()
        val elements = ArrayList<OcrCoordinateParser.LayoutElement>()
        for (block in text.textBlocks) {
            for (line in block.lines) {
                val lineBox = line.boundingBox
                // A line without a bounding box is left out, but its elements are still checked
                // one by one.
                if (lineBox != null) {
                    lines.add(
                        OcrCoordinateParser.LayoutLine(
                            line.text,
                            lineBox.left,
                            lineBox.top,
                            lineBox.right,
                            lineBox.bottom,
                            CoordinateRecognizer.slope(line.cornerPoints),
                        )
                    )
                }
                for (element in line.elements) {
                    val elementBox = element.boundingBox
                    if (elementBox != null) {
                        elements.add(
                            OcrCoordinateParser.LayoutElement(
                                element.text,
                                elementBox.left,
                                elementBox.top,
                                elementBox.right,
                                elementBox.bottom,
                                CoordinateRecognizer.slope(element.cornerPoints),
                            )
                        )
                    }
                }
            }
        }
        // Resumes only after every block has been walked, so the caller gets one complete layout.
        continuation.resume(
            OcrCoordinateParser.Layout(text.text, lines, elements, bitmap.width, bitmap.height)
        )
    }
}
