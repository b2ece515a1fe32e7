/*
 * Wraps an optional banner listener under a mutable bid id, exposing both through overrides of the
 * BidListenerBase accessors.
 */
package app.bidding

import com.amazon.device.ads.DTBAdBannerListener

class BannerBidListener(
    private var bidId: String,
    private val listener: DTBAdBannerListener?
) : BidListenerBase(bidId, listener), DTBAdBannerListener {
    override fun getBidId(): String {
        return bidId
    }

    override fun setBidId(bidId_: String) {
        bidId = bidId_
    }

    override fun getListener(): DTBAdBannerListener? {
        return listener
    }
}
