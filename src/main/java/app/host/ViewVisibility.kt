/*
 * Returns getLocalVisibleRect's answer for the view, given a Rect first filled with the
 * container's hit rectangle.
 */
package app.host

import android.graphics.Rect
import android.view.View

object ViewVisibility {
    @JvmStatic
    fun isVisibleWithin(view: View, containerView: View): Boolean {
        val currentViewRect = Rect()
        containerView.getHitRect(currentViewRect)
        return view.getLocalVisibleRect(currentViewRect)
    }
}
