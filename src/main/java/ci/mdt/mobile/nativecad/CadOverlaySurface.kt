/*
 * Draws each frame's recorded Picture into a SurfaceTexture-backed external texture, then
 * composites that texture over the GL scene. Calls run in a fixed order: submit paints and posts
 * one frame, the frame-available callback sets a flag and calls wake, acquire latches the image on
 * the GL thread, and draw blends it as a full-screen quad. At most one frame is pending between
 * submit and acquire. The constructor, acquire, draw and release make GL calls, so they need the
 * GL context current.
 */
package ci.mdt.mobile.nativecad

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.view.Surface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean
import javax.microedition.khronos.opengles.GL10

class CadOverlaySurface(
    val width: Int,
    val height: Int,
    wake: () -> Unit
) {
    /**
     * Set by the frame-available callback, which may run on another thread; acquire clears it with
     * getAndSet so each signal is used once.
     */
    private val available = AtomicBoolean(false)
    /**
     * Texture transform from the SurfaceTexture, passed to the vertex shader as uTextureMatrix.
     */
    private val matrix = FloatArray(16)
    /**
     * Four vertices of four floats each (x, y, u, v), so 64 bytes with a 16-byte stride;
     * glVertexAttribPointer needs a direct buffer in native byte order.
     */
    private val vertices = ByteBuffer.allocateDirect(4 * 4 * Float.SIZE_BYTES)
        .order(ByteOrder.nativeOrder())
        .asFloatBuffer()
        .apply {
            // Triangle-strip order: bottom-left, bottom-right, top-left, top-right covers clip
            // space from -1 to 1, with texture coordinates from 0 to 1.
            put(
                floatArrayOf(
                    -1f, -1f, 0f, 0f,
                    1f, -1f, 1f, 0f,
                    -1f, 1f, 0f, 1f,
                    1f, 1f, 1f, 1f
                )
            )
            // Rewinds after put so reads start at the first vertex.
            position(0)
        }
    private var texture = 0
    private var program = 0
    private var matrixLocation = -1
    private var samplerLocation = -1
    private var stream: SurfaceTexture? = null
    private var surface: Surface? = null
    /**
     * Frame posted to the surface but not yet latched into the texture; while it is non-null,
     * submit is refused.
     */
    private var submitted: CadOverlayFrame? = null
    /**
     * Frame whose pixels the texture holds now; it stays null until the first latch.
     */
    private var displayed: CadOverlayFrame? = null

    /**
     * Volatile because the frame-available listener reads it off the GL thread.
     */
    @Volatile
    private var released = false

    init {
        try {
            val identifiers = IntArray(1)
            GLES20.glGenTextures(1, identifiers, 0)
            texture = identifiers[0]
            check(texture != 0) { "CAD overlay texture allocation" }
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture)
            GLES20.glTexParameteri(
                GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GL10.GL_TEXTURE_MIN_FILTER,
                GL10.GL_LINEAR
            )
            GLES20.glTexParameteri(
                GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GL10.GL_TEXTURE_MAG_FILTER,
                GL10.GL_LINEAR
            )
            GLES20.glTexParameteri(
                GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GL10.GL_TEXTURE_WRAP_S,
                GL10.GL_CLAMP_TO_EDGE
            )
            GLES20.glTexParameteri(
                GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GL10.GL_TEXTURE_WRAP_T,
                GL10.GL_CLAMP_TO_EDGE
            )
            program = createProgram()
            matrixLocation = GLES20.glGetUniformLocation(program, "uTextureMatrix")
            samplerLocation = GLES20.glGetUniformLocation(program, "uOverlay")
            checkGl()
            // The SurfaceTexture streams into the external texture, and the Surface built on it is
            // what submit draws into.
            val source = SurfaceTexture(texture)
            stream = source
            // Sizes the producer buffers to width by height; submit only accepts frames whose
            // camera has the same size.
            source.setDefaultBufferSize(width, height)
            // Once released, late callbacks neither set the flag nor call wake.
            source.setOnFrameAvailableListener {
                if (!released) {
                    available.set(true)
                    wake()
                }
            }
            surface = Surface(source)
        } catch (throwable: Throwable) {
            // Frees whatever was created before the failure; release skips zero ids and null
            // objects.
            release()
            throw throwable
        }
    }

    /**
     * Latches only when a frame is pending and the callback has fired. For example, after
     * submit(A) and the callback, acquire updates the texture and matrix, sets displayed to A and
     * submitted to null, so canSubmit turns true. Otherwise it returns the last displayed frame.
     */
    fun acquire(): CadOverlayFrame? {
        if (submitted != null && available.getAndSet(false)) {
            stream!!.updateTexImage()
            stream!!.getTransformMatrix(matrix)
            checkGl()
            displayed = submitted
            submitted = null
        }
        return displayed
    }

    fun canSubmit(): Boolean = submitted == null

    fun submit(frame: CadOverlayFrame) {
        // Fails if a frame is still pending or the camera size differs from the surface size.
        check(submitted == null && frame.camera.width == width && frame.camera.height == height)
        val drawingSurface = surface ?: error("Released CAD overlay")
        val canvas = drawingSurface.lockHardwareCanvas()
        try {
            // Clears to transparent, because the picture may not cover every pixel of the reused
            // buffer.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            canvas.drawPicture(frame.picture)
            // Set only after drawing succeeds; the buffer is posted in finally either way, but
            // acquire latches nothing while submitted is null.
            submitted = frame
        } finally {
            drawingSurface.unlockCanvasAndPost(canvas)
        }
    }

    fun draw() {
        // Needs a frame latched by acquire.
        check(displayed != null)
        GLES20.glUseProgram(program)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture)
        // Sampler unit 0 matches the GL_TEXTURE0 activated above.
        GLES20.glUniform1i(samplerLocation, 0)
        GLES20.glUniformMatrix4fv(matrixLocation, 1, false, matrix, 0)
        // Unbinds any array buffer so the attribute pointers read from the client-side vertex
        // buffer.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glEnable(GLES20.GL_BLEND)
        // Blends the overlay as color premultiplied by alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glEnableVertexAttribArray(0)
        GLES20.glEnableVertexAttribArray(1)
        // Attribute 0 reads x,y from float 0; attribute 1 reads u,v from float 2; the 16-byte
        // stride skips the other pair.
        vertices.position(0)
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 16, vertices)
        vertices.position(2)
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 16, vertices)
        // Four strip vertices form two triangles that cover the viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(0)
        GLES20.glDisableVertexAttribArray(1)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0)
        // Restores the SRC_ALPHA blend function for later drawing, with blending left enabled.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        checkGl()
    }

    /**
     * Sets released first so a late callback cannot wake anything, and detaches the listener
     * before freeing the surface and stream. Repeated calls find nothing left to free.
     */
    fun release() {
        released = true
        submitted = null
        displayed = null
        available.set(false)
        stream?.setOnFrameAvailableListener(null)
        surface?.release()
        surface = null
        stream?.release()
        stream = null
        if (texture != 0) GLES20.glDeleteTextures(1, intArrayOf(texture), 0)
        if (program != 0) GLES20.glDeleteProgram(program)
        texture = 0
        program = 0
    }

    /**
     * Shaders are deleted in finally; the program stays usable after linking. If linking fails,
     * the program is deleted and the error is rethrown.
     */
    private fun createProgram(): Int {
        val vertex = compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER)
        var fragment = 0
        var linked = 0
        try {
            fragment = compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER)
            linked = GLES20.glCreateProgram()
            check(linked != 0) { "CAD overlay program allocation" }
            GLES20.glAttachShader(linked, vertex)
            GLES20.glAttachShader(linked, fragment)
            // Binding attribute indices before linking fixes them at 0 and 1, the indices draw
            // enables.
            GLES20.glBindAttribLocation(linked, 0, "aPosition")
            GLES20.glBindAttribLocation(linked, 1, "aTexCoord")
            GLES20.glLinkProgram(linked)
            val status = IntArray(1)
            GLES20.glGetProgramiv(linked, GLES20.GL_LINK_STATUS, status, 0)
            check(status[0] != 0) { "CAD overlay link: ${GLES20.glGetProgramInfoLog(linked)}" }
        } catch (throwable: Throwable) {
            if (linked != 0) GLES20.glDeleteProgram(linked)
            throw throwable
        } finally {
            GLES20.glDeleteShader(vertex)
            if (fragment != 0) GLES20.glDeleteShader(fragment)
        }
        return linked
    }

    private fun compile(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        check(shader != 0) { "CAD overlay shader allocation" }
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        val status = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
        // The message lambda runs only on failure, so it reads the log and deletes the shader
        // before check throws.
        check(status[0] != 0) {
            val detail = GLES20.glGetShaderInfoLog(shader)
            GLES20.glDeleteShader(shader)
            "CAD overlay shader: $detail"
        }
        return shader
    }

    /**
     * Reads one GL error flag and throws IllegalStateException if it is set.
     */
    private fun checkGl() = check(GLES20.glGetError() == GLES20.GL_NO_ERROR) { "CAD overlay GL failure" }

    companion object {
        /**
         * The SurfaceTexture matrix maps the quad's 0 to 1 coordinates onto the buffer's valid,
         * correctly oriented region.
         */
        const val VERTEX_SHADER = """
            attribute vec2 aPosition;
            attribute vec2 aTexCoord;
            uniform mat4 uTextureMatrix;
            #ifdef GL_FRAGMENT_PRECISION_HIGH
            varying highp vec2 vTexCoord;
            #else
            varying mediump vec2 vTexCoord;
            #endif
            void main() {
                gl_Position = vec4(aPosition, 0.0, 1.0);
                vTexCoord = (uTextureMatrix * vec4(aTexCoord, 0.0, 1.0)).xy;
            }
        """

        /**
         * samplerExternalOES requires the external-image extension; the fragment shader copies
         * texels with no further processing.
         */
        const val FRAGMENT_SHADER = """
            #extension GL_OES_EGL_image_external : require
            #ifdef GL_FRAGMENT_PRECISION_HIGH
            precision highp float;
            varying highp vec2 vTexCoord;
            #else
            precision mediump float;
            varying mediump vec2 vTexCoord;
            #endif
            uniform samplerExternalOES uOverlay;
            void main() { gl_FragColor = texture2D(uOverlay, vTexCoord); }
        """
    }
}
