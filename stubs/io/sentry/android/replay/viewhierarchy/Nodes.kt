// Stand-in for Sentry session replay's view-hierarchy nodes: a generic view (d_2), an image (e_2)
// and a text (f_2), each keeping what it is given; c is the node's elevation.
package io.sentry.android.replay.viewhierarchy

import android.graphics.Rect

abstract class g_2(
    @JvmField val width: Int,
    @JvmField val height: Int,
    @JvmField val c: Float,
    @JvmField val parent: g_2?,
    @JvmField val masked: Boolean,
    @JvmField val visibleRect: Rect?,
)

class d_2(width: Int, height: Int, elevation: Float, parent: g_2?, masked: Boolean, rect: Rect?) :
    g_2(width, height, elevation, parent, masked, rect)

class e_2(width: Int, height: Int, elevation: Float, parent: g_2?, masked: Boolean, rect: Rect?) :
    g_2(width, height, elevation, parent, masked, rect)

class f_2(
    @JvmField val layout: Any?,
    @JvmField val textColor: Int,
    @JvmField val paddingLeft: Int,
    @JvmField val paddingTop: Int,
    width: Int,
    height: Int,
    elevation: Float,
    parent: g_2?,
    masked: Boolean,
    rect: Rect?,
) : g_2(width, height, elevation, parent, masked, rect)
