// Stand-in for LiveKit's TextureViewRenderer: a TextureView that video tracks are bound to; it draws nothing.
package io.livekit.android.renderer

import android.content.Context
import android.view.TextureView
import livekit.org.webrtc.VideoSink

class TextureViewRenderer(context: Context) : TextureView(context), VideoSink {
    fun setMirror(mirror: Boolean) { scaleX = if (mirror) -1f else 1f }

    /** Nothing was drawn, so there is nothing to free. */
    fun release() = Unit
}
