// Stand-in for ML Kit's Text result: blocks, lines and words with their boxes and corner points,
// as tesseract finds them (see TextRecognition.kt).
package com.google.mlkit.vision.text

import android.graphics.Point
import android.graphics.Rect

class Text(val text: String, val textBlocks: List<TextBlock>) {
    class TextBlock(val lines: List<Line>)

    class Line(val text: String, val boundingBox: Rect?, val cornerPoints: Array<Point>?, val elements: List<Element>)

    class Element(val text: String, val boundingBox: Rect?, val cornerPoints: Array<Point>?)
}
