/*
 * Rewrites an ARGB photo in place as opaque gray, with ink dark on white even under uneven
 * lighting. Pixels become luma and are optionally blurred with a 1-2-1 kernel along rows, then
 * columns. A background is estimated by a sliding maximum, then minimum, over a square window of
 * 2r+1 pixels, which erases strokes thinner than the window. Each pixel's amplified darkness below
 * that background becomes the output. temp and background are swapped between passes as source and
 * target, so the four slidingExtreme calls must keep their order.
 */
package ci.mdt.mobile.scan

import kotlin.math.max
import kotlin.math.min

/** Passe la photo en niveaux de gris et fait ressortir l'encre par rapport au fond estimé. */
object CoordinatePhotoClean {
    fun normalize(width: Int, height: Int, pixels: IntArray, radius: Int = 8, smooth: Boolean = true, inkGain: Double = 5.0) {
        // The product is computed in Long so that a width*height overflowing Int cannot pass the
        // check.
        require(width > 0 && height > 0 && pixels.size.toLong() == width.toLong() * height)
        val temp = IntArray(pixels.size)
        val background = IntArray(pixels.size)
        for (index in pixels.indices) {
            val color = pixels[index]
            val red = color ushr 16 and 0xff
            val green = color ushr 8 and 0xff
            val blue = color and 0xff
            // Weighted luma, rounded by adding 500 before dividing by 1000; alpha is discarded.
            pixels[index] = (red * 299 + green * 587 + blue * 114 + 500) / 1_000
        }
        if (smooth) {
            for (y in 0 until height) {
                for (x in 0 until width) {
                    val i = y * width + x
                    // Neighbours are clamped at the edges, so a border pixel counts itself three
                    // times out of four.
                    temp[i] = (
                        pixels[y * width + max(0, x - 1)] +
                            pixels[i] * 2 +
                            pixels[y * width + min(width - 1, x + 1)] + 2
                        ) / 4
                }
            }
            for (y in 0 until height) {
                for (x in 0 until width) {
                    val i = y * width + x
                    pixels[i] = (
                        temp[max(0, y - 1) * width + x] +
                            temp[i] * 2 +
                            temp[min(height - 1, y + 1) * width + x] + 2
                        ) / 4
                }
            }
        }
        val r = radius.coerceIn(3, 24)
        // A line never holds more than max(width, height) positions, so the queue is always large
        // enough.
        val queue = IntArray(max(width, height))
        // Maximum puis minimum glissants : fond estimé sans les traits fins.
        slidingExtreme(width, height, r, queue, pixels, temp, horizontal = true, dark = true)
        slidingExtreme(width, height, r, queue, temp, background, horizontal = false, dark = true)
        slidingExtreme(width, height, r, queue, background, temp, horizontal = true, dark = false)
        slidingExtreme(width, height, r, queue, temp, background, horizontal = false, dark = false)
        for (i in pixels.indices) {
            // Differences up to 3 are ignored as noise; with background 200 and gain 5, pixel 190
            // gives 255-35=220, while pixel 100 gives 255-485, clamped to 0.
            val ink = (255 - (max(0, background[i] - pixels[i] - 3) * inkGain.coerceIn(1.0, 5.0)).toInt())
                .coerceIn(0, 255)
            pixels[i] = (255 shl 24) or (ink shl 16) or (ink shl 8) or ink
        }
    }

    // Filtre glissant sur chaque ligne ou colonne : maximum si dark, minimum sinon (file monotone d'indices).
    private fun slidingExtreme(
        width: Int,
        height: Int,
        radius: Int,
        queue: IntArray,
        source: IntArray,
        target: IntArray,
        horizontal: Boolean,
        dark: Boolean,
    ) {
        val inner = if (horizontal) width else height
        val outer = if (horizontal) height else width
        for (line in 0 until outer) {
            var head = 0
            var tail = 0
            var next = 0
            fun index(position: Int): Int = if (horizontal) line * width + position else position * width + line
            for (position in 0 until inner) {
                // Indices are admitted up to position+radius, clamped at the line end; each enters
                // and leaves the queue once, so each line costs linear time whatever the radius.
                while (next <= min(inner - 1, position + radius)) {
                    val value = source[index(next)]
                    while (tail > head) {
                        val old = source[index(queue[tail - 1])]
                        if (if (dark) old > value else old < value) break else tail -= 1
                    }
                    queue[tail++] = next
                    next += 1
                }
                // Indices left of the window are dropped from the head, which then holds the
                // extreme value.
                while (head < tail && queue[head] < position - radius) head += 1
                target[index(position)] = source[index(queue[head])]
            }
        }
    }
}
