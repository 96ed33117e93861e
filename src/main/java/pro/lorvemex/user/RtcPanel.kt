/*
 * Builds and drives a full-screen call overlay placed straight onto the window decor, with a
 * heading, a video stage, a status line and a scrollable set of buttons. show builds the view tree
 * once; later calls only restore and refresh it. minimize hides the overlay behind a small
 * floating button, restore brings it back, and dismiss tears everything down and clears the fields
 * so the next show builds afresh. refresh reads the RtcCalls state and rebuilds buttons only when
 * that state changes. attach needs the stage from show and creates the renderers that local and
 * remote later bind to tracks.
 */
package pro.lorvemex.user

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.track.VideoTrack

class RtcPanel(private val activity: MainActivity, private val calls: RtcCalls) {
    private var full: LinearLayout? = null
    private var pill: Button? = null
    private var heading: TextView? = null
    private var detail: TextView? = null
    private var stage: FrameLayout? = null
    private var placeholder: ImageView? = null
    private var controls: LinearLayout? = null
    private var remoteView: TextureViewRenderer? = null
    private var localView: TextureViewRenderer? = null
    private var remoteTrack: VideoTrack? = null
    private var localTrack: VideoTrack? = null
    /**
     * Saved importantForAccessibility of the content view, written back by minimize and dismiss.
     */
    private var originalAccess = View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
    /**
     * Captured in show before callBars(true) runs, so it still holds the original light-bar flags.
     */
    private var originalBars = 0
    /**
     * True only while the overlay is hidden behind the pill; only minimize, restore and dismiss
     * change it.
     */
    var small = false
        private set
    private val lake = Color.rgb(31, 57, 58)
    private val deep = Color.rgb(24, 44, 45)
    private val onLake = Color.rgb(234, 245, 236)
    private val coral = Color.rgb(161, 53, 42)
    private val connect = Color.rgb(33, 102, 75)
    /**
     * Last control-state signature seen by refresh; dismiss clears it so the first refresh after a
     * new show always rebuilds the buttons.
     */
    private var layoutKey = ""

    /**
     * Both the overlay and the pill are added here, above the activity's content view.
     */
    private fun decor(): FrameLayout = activity.window.decorView as FrameLayout
    // While the call surface is shown, drop the light status/navigation bar flags.
    private fun callBars(active: Boolean) {
        // Always derived from the saved originalBars, so repeated calls are idempotent; false
        // writes the saved value back unchanged.
        decor().systemUiVisibility = if (active) originalBars and
            (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR).inv() else originalBars
    }
    private fun dp(value: Int) = activity.dp(value)
    private fun label(size: Float) = TextView(activity).apply {
        textSize = size
        setTextColor(onLake)
        gravity = Gravity.CENTER
        maxLines = 2
        ellipsize = TextUtils.TruncateAt.END
    }
    /**
     * Wraps activity.button; the tint sets the fill colour and both minimum-height setters are
     * used so the button is at least 50dp tall.
     */
    private fun button(title: String, tone: Int, action: () -> Unit) = activity.button(title) { action() }.apply {
        isAllCaps = false
        setTextColor(Color.WHITE)
        minHeight = dp(50)
        minimumHeight = dp(50)
        backgroundTintList = ColorStateList.valueOf(tone)
    }

    /**
     * On a second call this only calls restore, which does nothing unless minimized, and then
     * refresh; the view tree is never built twice.
     */
    fun show() {
        if (full != null) {
            restore()
            refresh()
            return
        }
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(activity.window.decorView.windowToken, 0)
        full = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // Clickable and focusable so touches and focus do not pass through to the content
            // underneath.
            isClickable = true
            isFocusable = true
            keepScreenOn = true
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(deep, lake))
            // Pads by the system bar insets plus a fixed margin and returns the insets unconsumed.
            setOnApplyWindowInsetsListener { view, insets ->
                view.setPadding(insets.systemWindowInsetLeft + dp(12), insets.systemWindowInsetTop + dp(8),
                    insets.systemWindowInsetRight + dp(12), insets.systemWindowInsetBottom + dp(8))
                insets
            }
        }
        // Must run before callBars(true), which derives its flags from this value.
        originalBars = decor().systemUiVisibility
        callBars(true)
        originalAccess = activity.findViewById<View>(android.R.id.content).importantForAccessibility
        // Hides the conversation and its children from accessibility services, so only the overlay
        // is read.
        activity.findViewById<View>(android.R.id.content).importantForAccessibility =
            View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        decor().addView(full, FrameLayout.LayoutParams(-1, -1))
        // Asks for insets now that the view is attached, so the padding listener runs.
        full?.requestApplyInsets()

        full?.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(button("缩小", lake) { minimize() })
            heading = label(22f).apply {
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
                setPadding(dp(12), 0, dp(8), 0)
            }
            addView(heading, LinearLayout.LayoutParams(0, -2, 1f))
        })
        stage = FrameLayout(activity)
        // Zero height with weight 1, so the stage takes whatever height the header, status and
        // controls leave.
        full?.addView(stage, LinearLayout.LayoutParams(-1, 0, 1f))
        placeholder = ImageView(activity).apply {
            setImageResource(R.drawable.island_logo)
            scaleType = ImageView.ScaleType.FIT_CENTER
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        stage?.addView(placeholder, FrameLayout.LayoutParams(dp(104), dp(104), Gravity.CENTER))
        detail = label(17f).apply {
            setPadding(0, dp(6), 0, dp(8))
            // A polite live region, so accessibility services announce phase changes.
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        full?.addView(detail)
        controls = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        // Scrollable so every control row stays reachable on short screens or in landscape.
        full?.addView(ScrollView(activity).apply { isFillViewport = false; addView(controls) }, LinearLayout.LayoutParams(-1, -2))
        refresh()
    }

    fun minimize() {
        // Guards against adding a second pill or minimizing before show.
        if (full == null || small) return
        small = true
        full?.visibility = View.GONE
        callBars(false)
        // The conversation is reachable again while compact, so give it back its accessibility state.
        activity.findViewById<View>(android.R.id.content).importantForAccessibility = originalAccess
        pill = button("返回通话", lake) { restore() }.apply {
            setPadding(dp(12), 0, dp(12), 0)
            contentDescription = "返回与${calls.name}的通话"
        }
        decor().addView(pill, FrameLayout.LayoutParams(-2, -2, Gravity.END or Gravity.TOP).apply {
            // Offsets by the current window insets; if rootWindowInsets is null the margin is just
            // 8dp.
            topMargin = dp(8) + (decor().rootWindowInsets?.systemWindowInsetTop ?: 0)
            rightMargin = dp(8) + (decor().rootWindowInsets?.systemWindowInsetRight ?: 0)
        })
    }

    fun restore() {
        // Does nothing unless minimized, which is why show can call it unconditionally.
        if (!small) return
        small = false
        pill?.let { decor().removeView(it) }
        pill = null
        callBars(true)
        // Hide the conversation from accessibility again while the call surface is shown.
        activity.findViewById<View>(android.R.id.content).importantForAccessibility =
            View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        full?.visibility = View.VISIBLE
        // Requests insets again, since they may have changed while the overlay was GONE.
        full?.requestApplyInsets()
        refresh()
    }

    fun refresh() {
        // Returns early before show or after dismiss, when no controls container exists.
        val layout = controls ?: return
        heading?.text = calls.name
        // Writes the phase only when the text differs, so an unchanged phase leaves the view
        // alone.
        if (detail?.text?.toString() != calls.phase) detail?.text = calls.phase
        // Rebuild the controls only when their state changes.
        val key = "${calls.incoming}/${calls.video}/${calls.canControl}/${calls.camera}/${calls.muted}/${calls.controlsBusy}"
        // For example, a video call that is not incoming, controllable, camera on, not muted and
        // not busy gives "false/true/true/true/false/false"; if the next refresh gives the same
        // string, the buttons are kept.
        if (key == layoutKey) return
        layoutKey = key
        layout.removeAllViews()
        // An incoming call shows only reject and accept, whatever the other flags are.
        if (calls.incoming) {
            row(layout, arrayOf(button("拒接", coral) { calls.hangup() }, button("接听", connect) { calls.accept() }))
            return
        }
        if (calls.canControl) {
            val audioToggle = button(if (calls.muted) "打开麦克风" else "静音", lake) { calls.mediaToggle(true) }
            audioToggle.isEnabled = !calls.controlsBusy
            if (calls.video) {
                val cameraToggle = button(if (calls.camera) "关闭镜头" else "打开镜头", lake) { calls.mediaToggle(false) }
                cameraToggle.isEnabled = !calls.controlsBusy
                row(layout, arrayOf(audioToggle, cameraToggle))
                val flip = button("翻转镜头", lake) { calls.flipCamera() }
                // Flip is usable only while the camera is on and no control operation is busy.
                flip.isEnabled = calls.camera && !calls.controlsBusy
                row(layout, arrayOf(flip, button("声音输出", lake) { calls.audioRoute() }))
                row(layout, arrayOf(button("挂断", coral) { calls.hangup() }))
            } else {
                row(layout, arrayOf(audioToggle, button("声音输出", lake) { calls.audioRoute() }))
                row(layout, arrayOf(button("挂断", coral) { calls.hangup() }))
            }
        } else row(layout, arrayOf(button("挂断", coral) { calls.hangup() }))
    }

    private fun row(layout: LinearLayout, buttons: Array<Button>) {
        layout.addView(LinearLayout(activity).apply {
            // Each button gets an equal share of the width, with an 8dp gap before every button
            // but the first.
            buttons.forEachIndexed { index, view -> addView(view, LinearLayout.LayoutParams(0, -2, 1f).apply { if (index > 0) leftMargin = dp(8) }) }
        }, LinearLayout.LayoutParams(-1, -2))
    }

    fun attach(room: Room, video: Boolean) {
        // Returns early if show has not built the stage, or if the call is audio-only.
        val area = stage ?: return
        if (!video) return
        remoteView = TextureViewRenderer(activity).also {
            room.initVideoRenderer(it)
            it.contentDescription = "对方的画面"
            // Stays invisible until remote binds a track.
            it.visibility = View.INVISIBLE
            // Remote video goes beneath the placeholder and the local preview.
            area.addView(it, 0, FrameLayout.LayoutParams(-1, -1))
        }
        localView = TextureViewRenderer(activity).also {
            room.initVideoRenderer(it)
            it.setMirror(true)
            it.contentDescription = "我的画面"
            it.visibility = View.INVISIBLE
            // A 90 by 128dp preview in the top-right corner; added last, so it draws above the
            // remote video.
            area.addView(it, FrameLayout.LayoutParams(dp(90), dp(128), Gravity.END or Gravity.TOP).apply { topMargin = dp(8) })
        }
    }

    // Rebind a renderer only when its track actually changes.
    fun local(track: VideoTrack?) {
        val view = localView ?: return
        if (localTrack == track) return
        // The old track stops rendering into the view before the new one is attached.
        localTrack?.removeRenderer(view)
        localTrack = track
        view.visibility = if (track == null) View.INVISIBLE else View.VISIBLE
        track?.addRenderer(view)
    }

    fun remote(track: VideoTrack?) {
        val view = remoteView ?: return
        if (remoteTrack == track) return
        remoteTrack?.removeRenderer(view)
        remoteTrack = track
        view.visibility = if (track == null) View.INVISIBLE else View.VISIBLE
        // The logo placeholder shows only while no remote track is bound.
        placeholder?.visibility = if (track == null) View.VISIBLE else View.GONE
        track?.addRenderer(view)
    }

    fun removeRemote(track: VideoTrack) {
        // Ignores tracks other than the bound one, so the current remote video is not blanked.
        if (remoteTrack == track) remote(null)
    }

    fun dismiss() {
        if (full == null) return
        // Unbinds both tracks and clears the track fields before the renderers are released.
        local(null); remote(null)
        localView?.release(); remoteView?.release()
        localView = null; remoteView = null
        // Returns the content view's original accessibility state and the original bar flags.
        activity.findViewById<View>(android.R.id.content).importantForAccessibility = originalAccess
        callBars(false)
        full?.let { decor().removeView(it) }
        // The pill exists only if dismissed while minimized.
        pill?.let { decor().removeView(it) }
        small = false
        full = null
        pill = null
        heading = null
        detail = null
        stage = null
        placeholder = null
        controls = null
        layoutKey = ""
    }
}
