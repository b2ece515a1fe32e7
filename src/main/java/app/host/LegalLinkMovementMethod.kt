/*
 * Intercepts touch-up events on URLSpan links in a TextView, sending terms and privacy links to
 * BrowserLauncher; all other touches and links get the default LinkMovementMethod handling.
 */
package app.host

import android.content.Context
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.MotionEvent
import android.widget.TextView

class LegalLinkMovementMethod(private val context: Context) : LinkMovementMethod() {
    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            var x = event.x.toInt()
            var y = event.y.toInt()

            // Converts view coordinates to layout coordinates by removing padding and adding
            // scroll, so the offset lookup finds the character under the finger.
            x -= widget.totalPaddingLeft
            y -= widget.totalPaddingTop

            x += widget.scrollX
            y += widget.scrollY

            val layout = widget.layout
            val line = layout.getLineForVertical(y)
            val off = layout.getOffsetForHorizontal(line, x.toFloat())

            val link = buffer.getSpans(off, off, URLSpan::class.java)!!
            if (link.isNotEmpty()) {
                // Only the first span at the offset is checked.
                val url = link[0].url!!

                // Matching is by substring with terms checked first, so a URL containing both
                // words opens terms; returning true consumes the event.
                if (url.contains("terms")) {
                    BrowserLauncher.openUrl(context, "https://company.example/terms-of-service/")
                    return true
                } else if (url.contains("privacy")) {
                    BrowserLauncher.openPrivacyPolicy()
                    return true
                }
            }
        }
        return super.onTouchEvent(widget, buffer, event)
    }
}
