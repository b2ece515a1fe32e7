/*
 * Wraps an optional interstitial listener under a mutable bid id. When a video completes, it
 * passes the event to that listener first and then records it in Analytics under the current bid
 * id.
 */
package app.bidding

import android.view.View
import com.amazon.device.ads.DTBAdInterstitialListener
import events.EventBuilder
import tracking.Analytics

open class InterstitialBidListener(
    private var bidId: String,
    private val listener: DTBAdInterstitialListener?
) : BidListenerBase(bidId, listener), DTBAdInterstitialListener {

    override fun onVideoCompleted(view: View?) {
        // The timestamp is taken before the listener runs, so the recorded time does not include
        // the listener's own handling.
        val startTime = System.currentTimeMillis()
        getListener()?.onVideoCompleted(view)
        Analytics.instance.record(
            getBidId(),
            EventBuilder().setBidId(getBidId()).setVideoCompletedTime(startTime)
        )
    }

    override fun getBidId(): String {
        return bidId
    }

    override fun setBidId(bidId_: String) {
        bidId = bidId_
    }

    override fun getListener(): DTBAdInterstitialListener? {
        return listener
    }
}
