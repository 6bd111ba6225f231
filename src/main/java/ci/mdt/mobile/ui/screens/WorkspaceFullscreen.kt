/*
 * Adds a fullscreen toggle to CAD workspace views and coordinates it with Compose chrome and the
 * window's system bars. Callers pass a view's content insets through contentInsets, which finds
 * the hosting Activity, lazily attaches one Controller per view and forwards the insets, or
 * forwards them directly when there is no live Activity. A Controller adds a round
 * FullscreenButton to the view; toggling it hides or restores the system bars, zeroes the drawing
 * insets and flips the shared hidden state that align reads to collapse chrome. Only one
 * controller is fullscreen at a time, tracked through owner, and Back or detaching the view exits.
 */
package ci.mdt.mobile.ui.screens

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.activity.OnBackPressedDispatcherOwner
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutModifier
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import ci.mdt.mobile.cad.CadNativeWorkspaceView
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import kotlin.math.min
import kotlin.math.roundToInt

object WorkspaceFullscreen {
    private class FullscreenButton(context: Context) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            strokeWidth = 2f * resources.displayMetrics.density
            strokeCap = Paint.Cap.ROUND
            style = Paint.Style.STROKE
        }

        /**
         * Setting this updates the accessibility label and tooltip to describe what a tap will do,
         * and schedules a redraw.
         */
        var fullscreen: Boolean = false
            set(value) {
                field = value
                contentDescription = if (value) "Quitter le plein écran" else "Plein écran"
                tooltipText = contentDescription
                invalidate()
            }

        init {
            isClickable = true
            isFocusable = true
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
            elevation = 4f * resources.displayMetrics.density
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.rgb(14, 48, 65))
            }
            // Borderless ripple resolved from the theme; the TypedArray is recycled once the
            // drawable has been read.
            foreground = context.obtainStyledAttributes(intArrayOf(android.R.attr.selectableItemBackgroundBorderless)).let { attrs ->
                val drawable = attrs.getDrawable(0)
                attrs.recycle()
                drawable
            }
            // The property initializer writes the backing field without running the setter, so
            // this call is what sets the initial label and tooltip.
            fullscreen = false
        }

        // Draws four corner brackets on a 24-unit grid; their direction flips in fullscreen mode.
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            // The icon box is half the smaller side: a 96px-square view gives unit 2, box 48 and
            // left and top offsets of 24.
            val unit = min(width, height) / 48f
            val box = 24f * unit
            val left = (width - box) / 2f
            val top = (height - box) / 2f
            // Normal mode puts each corner at 1 with arms reaching to 7; fullscreen puts the
            // corner at 5 with arms reaching back to 1.
            val outer = if (fullscreen) 5f else 1f
            val inner = if (fullscreen) 1f else 7f
            for (x in listOf(false, true)) {
                for (y in listOf(false, true)) {
                    // Mirrors a coordinate onto the right or bottom side, so short 1 becomes 23
                    // when long is true.
                    fun point(long: Boolean, short: Float) = if (long) 24f - short else short
                    // Each corner is an L: a vertical arm from inner to outer, then a horizontal
                    // arm from outer to inner.
                    canvas.drawLine(
                        left + point(x, outer) * unit,
                        top + point(y, inner) * unit,
                        left + point(x, outer) * unit,
                        top + point(y, outer) * unit,
                        paint,
                    )
                    canvas.drawLine(
                        left + point(x, outer) * unit,
                        top + point(y, outer) * unit,
                        left + point(x, inner) * unit,
                        top + point(y, outer) * unit,
                        paint,
                    )
                }
            }
        }
    }

    /**
     * Weak keys let a discarded view drop out, and the values are weak too, so this map alone
     * never keeps a Controller alive.
     */
    private val controllers = WeakHashMap<CadNativeWorkspaceView, WeakReference<Controller>>()
    /**
     * Compose state shared by every view, so composables calling align recompose whenever any
     * controller enters or leaves fullscreen.
     */
    private val hidden = mutableStateOf(false)

    // Collapses the modified element to zero size and places nothing.
    private object HiddenChrome : LayoutModifier {
        override fun MeasureScope.measure(measurable: Measurable, constraints: Constraints): MeasureResult =
            layout(0, 0) {}
    }

    /**
     * The controller currently in fullscreen, if any; setActive uses it to keep a single
     * fullscreen view.
     */
    private var owner: WeakReference<Controller> = WeakReference(null)

    @JvmStatic
    fun align(scope: BoxScope, modifier: Modifier, alignment: Alignment): Modifier {
        val base = with(scope) { modifier.align(alignment) }
        // Only these three placements collapse; TopStart or BottomEnd chrome, for example, stays
        // visible in fullscreen.
        val hides = alignment == Alignment.TopCenter ||
            alignment == Alignment.TopEnd ||
            alignment == Alignment.BottomCenter
        // HiddenChrome comes first, so the aligned element measures to 0x0 while hidden.
        return if (hidden.value && hides) HiddenChrome.then(base) else base
    }

    @JvmStatic
    fun contentInsets(
        view: CadNativeWorkspaceView,
        left: Int = 0,
        top: Int = 0,
        right: Int = 0,
        bottom: Int = 0,
    ) {
        val inputs = intArrayOf(left, top, right, bottom)
        // Without a live Activity there is no window to control, so the insets are applied as
        // given and no controller is created.
        val activity = activity(view.context) ?: run {
            view.setContentInsets(inputs[0], inputs[1], inputs[2], inputs[3])
            return
        }
        if (activity.isFinishing || activity.isDestroyed) {
            view.setContentInsets(inputs[0], inputs[1], inputs[2], inputs[3])
            return
        }
        val controller = controllers[view]?.get() ?: Controller(view, activity).also {
            controllers[view] = WeakReference(it)
        }
        // Stored as the non-fullscreen insets; applyDrawingInsets substitutes zeros while
        // fullscreen is active.
        controller.baselineInsets = inputs
        controller.applyDrawingInsets()
    }

    // Unwraps context wrappers (bounded depth) until an Activity is found.
    private fun activity(context: Context): Activity? {
        var current = context
        repeat(24) {
            when (val candidate = current) {
                is Activity -> return candidate
                is ContextWrapper -> {
                    val next = candidate.baseContext
                    if (next === candidate) return null
                    current = next
                }
                else -> return null
            }
        }
        return null
    }

    private class Controller(
        view: CadNativeWorkspaceView,
        private val activity: Activity,
    ) : View.OnAttachStateChangeListener, ViewTreeObserver.OnWindowFocusChangeListener {
        private val target = WeakReference(view)
        private val button = FullscreenButton(view.context)
        /**
         * Created disabled; setActive enables it only while fullscreen, so Back is consumed only
         * to exit fullscreen.
         */
        private val back = object : OnBackPressedCallback(false) {
            override fun handleOnBackPressed() {
                setActive(false)
            }
        }
        private var active = false
        /**
         * Prevents registering the back callback and focus listener twice, since both init and the
         * attach listener can call onViewAttachedToWindow.
         */
        private var registered = false
        private var observer: ViewTreeObserver? = null
        private var priorBehavior = WindowInsetsController.BEHAVIOR_SHOW_BARS_BY_TOUCH
        private var priorVisible = 0
        var baselineInsets: IntArray = intArrayOf(0, 0, 0, 0)

        init {
            button.setOnClickListener { setActive(!active) }
            // The button is 40dp square and anchored top-end; positionButton sets its margins.
            view.addView(button, FrameLayout.LayoutParams(dp(40), dp(40), Gravity.TOP or Gravity.END))
            view.addOnAttachStateChangeListener(this)
            view.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> positionButton() }
            positionButton()
            if (view.isAttachedToWindow) {
                onViewAttachedToWindow(view)
            }
        }

        private fun dp(value: Int): Int = (value * button.resources.displayMetrics.density).roundToInt()

        private fun positionButton() {
            val view = target.get() ?: return
            val params = button.layoutParams as FrameLayout.LayoutParams
            val desiredMargin = if (active) {
                dp(12)
            } else {
                // The resting margin is half the height minus 24dp, clamped to 72–140dp: at
                // density 1 a 300px view gives 126 and a 100px view gives 72; before layout it is
                // 140dp.
                if (view.height > 0) min(dp(140), (view.height / 2 - dp(24)).coerceAtLeast(dp(72))) else dp(140)
            }
            // Assigning layoutParams requests another layout, and this runs from the layout
            // listener, so it is done only when a margin actually changes.
            if (params.topMargin != desiredMargin || params.marginEnd != dp(12)) {
                params.topMargin = desiredMargin
                params.marginEnd = dp(12)
                button.layoutParams = params
            }
        }

        fun applyDrawingInsets() {
            val view = target.get() ?: return
            val values = if (active) intArrayOf(0, 0, 0, 0) else baselineInsets
            view.setContentInsets(values[0], values[1], values[2], values[3])
        }

        private fun setActive(value: Boolean) {
            val view = target.get() ?: return
            if (value == active) return
            // Entering needs an attached view and a live Activity; leaving is always allowed so
            // that detach and Back can restore the bars.
            if (value && (!view.isAttachedToWindow || activity.isFinishing || activity.isDestroyed)) return

            val controller = activity.window.insetsController
            if (value) {
                val previous = owner.get()?.takeIf { it !== this }
                // The previous owner exits first and restores its bars before this controller
                // records any state.
                previous?.setActive(false)

                // Remember which system bars were showing so they can be restored on exit.
                // Bars just shown by a previous owner are not yet in root insets, so its record is reused.
                val rootInsets = activity.window.decorView.rootWindowInsets
                priorVisible = previous?.priorVisible ?: 0
                listOf(
                    WindowInsets.Type.statusBars(),
                    WindowInsets.Type.navigationBars(),
                    WindowInsets.Type.captionBar(),
                ).forEach { type ->
                    if (previous == null && rootInsets?.isVisible(type) != false) {
                        priorVisible = priorVisible or type
                    }
                }
                priorBehavior = controller?.systemBarsBehavior ?: WindowInsetsController.BEHAVIOR_SHOW_BARS_BY_TOUCH
                owner = WeakReference(this)
            }

            active = value
            hidden.value = value
            back.isEnabled = value
            button.fullscreen = value
            if (value) {
                hideSystemBars()
                button.announceForAccessibility("Plein écran. Touchez le bouton ou Retour pour afficher les outils.")
            } else {
                controller?.systemBarsBehavior = priorBehavior
                // Re-hides the system bars that were hidden before entry, then shows those that
                // were visible; a record holding only status bars leaves navigation bars hidden.
                controller?.hide(WindowInsets.Type.systemBars() and priorVisible.inv())
                controller?.show(priorVisible)
                // Clears owner only when no other controller has taken it.
                if (owner.get() === this) owner.clear()
            }
            applyDrawingInsets()
            positionButton()
            view.requestLayout()
        }

        private fun hideSystemBars() {
            // Swipe-to-reveal shows bars only transiently, without ending fullscreen.
            activity.window.insetsController?.apply {
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                hide(WindowInsets.Type.systemBars())
            }
        }

        override fun onViewAttachedToWindow(view: View) {
            if (registered) return
            registered = true
            (activity as? OnBackPressedDispatcherOwner)?.onBackPressedDispatcher?.addCallback(back)
            // Keeps the observer it registered with, because a view's ViewTreeObserver can be
            // replaced; removal uses this one if it is still alive.
            observer = view.viewTreeObserver.also { it.addOnWindowFocusChangeListener(this) }
        }

        override fun onViewDetachedFromWindow(view: View) {
            // Exits fullscreen first so the bars and their behavior are restored before the
            // listeners are removed.
            setActive(false)
            back.remove()
            observer?.takeIf { it.isAlive }?.removeOnWindowFocusChangeListener(this)
            observer = null
            registered = false
        }

        // Regaining focus can bring the bars back; hide them again while fullscreen.
        override fun onWindowFocusChanged(hasFocus: Boolean) {
            if (hasFocus && active && !activity.isFinishing && !activity.isDestroyed) {
                hideSystemBars()
            }
        }
    }
}
