/*
 * Shows promos from the Trumpet instance in a horizontal RecyclerView and auto-scrolls them every
 * five seconds. Promos are read on a background executor and handed to the nested adapter on the
 * main thread, and a loaded native ad can take one row. The host calls initialize after inflation
 * and then onPauseCarousel/onResumeCarousel. Auto-scroll and the placement impression start only
 * once the state is RESUMED and the view is attached. A java.util.Timer posts each tick to a
 * main-thread handler, and the first touch sets the touching flag, which stops the timer. The
 * collapsed state and the scroll index are kept in CarouselPrefs across instances.
 */
package com.torverel.trumpet.ui.carousel

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.MarginLayoutParamsCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.torverel.mm_trumpet.R
import com.torverel.trumpet.model.Promo
import com.torverel.trumpet.model.Template
import com.torverel.trumpet.ui.cell.MessageSmallCellView
import com.torverel.trumpet.ui.icon.TrumpetIconView
import core.Trumpet
import core.Trumpet.TrumpetListener
import databinding.AdCellBinding
import databinding.CarouselBinding
import databinding.SmallCellBinding
import features.FeatureGate
import placement.PlacementType
import scroll.CarouselScrollListener
import util.AppExecutors
import util.CarouselPrefs
import util.ContextUtils
import util.DimensionUtils
import java.util.Timer
import java.util.TimerTask
import kotlin.math.roundToInt

/**
 * While attached to a window this view is registered as a TrumpetListener; of the callbacks, only
 * reloadAd does any work here.
 */
class TrumpetCarouselView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), TrumpetListener {

    private companion object {
        /**
         * Both the delay before the first auto-scroll tick and the period between ticks, in
         * milliseconds (5000 ms is five seconds).
         */
        private const val INTERVAL = 5000L
    }

    /*** Constants **/

    private val adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"

    /*** View references ***/

    private var binding: CarouselBinding? = null
    /**
     * Created in setupRecycler during onFinishInflate; until then every call through it is skipped
     * by the safe calls.
     */
    private var adapter: PromoAdapter? = null
    /**
     * Created in attachScrollListener and released in onDetachedFromWindow.
     */
    private var scrollListener: CarouselScrollListener? = null

    /*** Data ***/

    private var placement: String = ""
    /**
     * Set by the ad loader callback and passed to the adapter on the next applyPromos.
     */
    private var nativeAd: NativeAd? = null
    /**
     * Once true, trackImpression returns early, and nothing in this class resets it, so the
     * placement impression is sent at most once per view instance.
     */
    private var impressionLogged: Boolean = false
    /**
     * Read by onResumeCarousel, onAttachedToWindow and the title click to decide whether a hidden
     * carousel counts as collapsed.
     */
    private var collapsable: Boolean = false

    /*** Scrolling ***/

    private var autoScrollTimer: Timer? = null
    /**
     * Kept so stopAutoScroll can remove a tick that is already posted to the main handler but has
     * not run yet.
     */
    private var autoScrollTask: Runnable? = null
    /**
     * Index that auto-scroll treats as the one in view. Each tick adds one, it wraps to 0 after
     * the last item, and pauseAutoScroll saves it to prefs.
     */
    private var currentPosition: Int = 0
    /**
     * Stops startAutoScroll from creating a second timer while one is scheduled.
     */
    private var timerRunning: Boolean = false
    /**
     * Checked inside every tick, so a tick posted just before a pause does nothing.
     */
    private var scrollSuspended: Boolean = false
    /**
     * Set by onTouchStart. Nothing in this class clears it, so after the first touch the resume
     * and start paths return early.
     */
    private var touching: Boolean = false

    /**
     * Lazy, so the handler is created on first use; it is bound to the main looper whatever thread
     * the timer ticks on.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /*** Lifecycle ***/

    private var lifecycleState = LifecycleState.NOT_INITIALIZED

    /*** Settings ***/

    private var notificationBadgeEnabled: Boolean = true

    /*** Public methods (used by developer)****************************************************** **/

    fun initialize(placement: String, collapsable: Boolean = false, listener: CarouselListener? = null) {
        // Stored first because bindBadge, trackImpression and applyPromos all read the placement.
        this.placement = placement
        // The state is INITIALIZED, not RESUMED, so the resumeAutoScroll and trackImpression calls
        // below return early. Auto-scroll and the impression start on the first onResumeCarousel.
        lifecycleState = LifecycleState.INITIALIZED
        bindBadge()
        reloadPromos()
        resumeAutoScroll()
        trackImpression()
        // Applied last. When the prefs say collapsed, this hides the carousel that reloadPromos is
        // filling.
        applyCollapsable(collapsable, listener)
    }

    fun initializeDefault(placement: String) {
        // Same as initialize with collapsable false and no listener.
        initialize(placement)
    }

    fun onPauseCarousel() {
        lifecycleState = LifecycleState.PAUSED
        // While touching, pauseAutoScroll returns early and saves nothing, so the position is
        // measured from the layout instead.
        if (touching) {
            saveCurrentPosition()
        }
        pauseAutoScroll()
    }

    fun onResumeCarousel() {
        // A collapsable carousel that is collapsed is left untouched: the state stays as it was,
        // and nothing is tracked or scrolled.
        if (!collapsable || isCarouselVisible()) {
            lifecycleState = LifecycleState.RESUMED
            trackImpression()
            updateBadge()
            // resumeAutoScroll restores the position itself, but it returns early while touching,
            // so the restore is done here.
            if (touching) restoreScrollPosition()
            resumeAutoScroll()
        }
    }

    /*** Style methods **/

    fun setTitleStyle(applyStyle: (view: TextView) -> Unit) {
        // Each style setter passes the bound view to the caller's lambda. Before onFinishInflate
        // the binding is null and the lambda is not called.
        binding?.title?.let { applyStyle(it) }
    }

    fun setTitleContainerStyle(applyStyle: (view: LinearLayout) -> Unit) {
        binding?.titleContainer?.let { applyStyle(it) }
    }

    fun setIconStyle(applyStyle: (view: TrumpetIconView) -> Unit) {
        binding?.trumpetIcon?.let { applyStyle(it) }
    }

    fun setCollapseExpandButtonStyle(applyStyle: (view: ImageButton) -> Unit) {
        binding?.collapseExpandButton?.let { applyStyle(it) }
    }

    fun setNotificationBadgeEnabled(enabled: Boolean) {
        notificationBadgeEnabled = enabled
        // While the carousel is visible the icon badge is switched off whatever the argument. The
        // stored flag is what expand and collapse use later.
        if (isCarouselVisible()) {
            binding?.trumpetIcon?.setNotificationBadgeEnabled(false)
        } else {
            binding?.trumpetIcon?.setNotificationBadgeEnabled(enabled)
        }
    }

    /**
     * Same as applyCollapsable with no listener.
     */
    fun setCollapsable(collapsable: Boolean) = applyCollapsable(collapsable)

    fun setCarouselStyle(applyStyle: (view: RecyclerView) -> Unit) {
        binding?.carousel?.let { applyStyle(it) }
    }

    /*** Private methods (used by internally) ****************************************************** */

    fun applyCollapsable(collapsable: Boolean, listener: CarouselListener? = null) {
        // When collapsable, the button is shown and the saved collapse state is applied. Otherwise
        // only the button is hidden, and the carousel keeps its current visibility.
        this.collapsable = collapsable
        if (collapsable) {
            // show or hide collapse button
            bindCollapseButton()
            restoreCollapseState()
        } else {
            hideCollapseButton()
        }
    }

    private fun hideCollapseButton() {
        binding?.collapseExpandButton?.visibility = View.GONE
    }

    private fun bindBadge() {
        // Passes the placement to the icon; the placement is empty if this runs before initialize.
        binding?.trumpetIcon?.setPlacement(placement)
    }

    fun isCarouselVisible(): Boolean {
        // True only when the binding exists and the inner RecyclerView is VISIBLE. It ignores the
        // visibility of this whole view, which applyPromos sets separately.
        return binding?.carousel?.visibility == View.VISIBLE

    }

    private fun bindCollapseButton() {
        binding?.collapseExpandButton?.visibility = View.VISIBLE
        // Toggles on each click. collapse runs before onPauseCarousel, and expand runs before
        // onResumeCarousel, so the resume visibility check sees the carousel already shown.
        binding?.collapseExpandButton?.setOnClickListener {
            if (isCarouselVisible()) {
                collapse()
                onPauseCarousel()
                getTrumpetInstance().getPromoTracker().trackCollapse(placement)
            } else {
                expand()
                onResumeCarousel()
                getTrumpetInstance().getPromoTracker().trackExpand(placement)
            }
        }

    }

    private fun restoreCollapseState() {
        // A stored collapsed flag wins. Otherwise expand runs only if the carousel is hidden, so a
        // visible carousel does not mark promos seen again.
        if (CarouselPrefs.isCollapsed(context)) {
            collapse()
        } else if (!isCarouselVisible()) {
            expand()
        }
    }

    override fun onNetworkLost() {}

    override fun onNetworkRestored() {}

    /** Scrolling **/

    private fun saveCurrentPosition() {

        // Three ways of finding the index, in order: the last completely visible item, then the
        // first visible item, then the scroll offset divided by the first child's width plus its
        // margins.
        val recyclerView = binding?.carousel ?: return
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager
        var position = layoutManager?.findLastCompletelyVisibleItemPosition() ?: RecyclerView.NO_POSITION
        if (position == RecyclerView.NO_POSITION) {
            position = layoutManager?.findFirstVisibleItemPosition() ?: RecyclerView.NO_POSITION
        }

        // Example: an offset of 1800 px and a child 560 px wide with 8 px start and end margins
        // give 1800 / 576 = 3, using integer division.
        if (position == RecyclerView.NO_POSITION) {
            val recyclerHorizontalOffset = recyclerView.computeHorizontalScrollOffset()
            var itemAndMargin = 0
            var itemWidth = 0
            var itemMargins = 0
            val firstItem = recyclerView.getChildAt(0)
            if (firstItem != null) {
                itemWidth = firstItem.measuredWidth
                val itemStartMargin: Int = if (firstItem.layoutParams is MarginLayoutParams) {
                    MarginLayoutParamsCompat.getMarginStart(firstItem.layoutParams as MarginLayoutParams)
                } else {
                    0
                }
                val itemEndMargin: Int = if (firstItem.layoutParams is MarginLayoutParams) {
                    MarginLayoutParamsCompat.getMarginEnd(firstItem.layoutParams as MarginLayoutParams)
                } else {
                    0
                }
                itemMargins += itemStartMargin + itemEndMargin
                itemAndMargin = itemWidth + itemMargins
            }

            // Guards against dividing by zero when there is no child or the child has no measured
            // width.
            if (itemAndMargin > 0) {
                position = recyclerHorizontalOffset / itemAndMargin
            }
        }


        // NO_POSITION is -1, so this saves only real indexes, 0 included.
        if (position > RecyclerView.NO_POSITION) {

            saveScrollPosition(position)
        }
    }

    private fun saveScrollPosition(position: Int) {
        CarouselPrefs.setPosition(context, position)
    }

    /**
     * Either resets to index 0 when FeatureGate asks for it, or scrolls to the index stored in
     * prefs.
     */
    private fun restoreScrollPosition() {

        fun scrollCarouselToCurrentPosition() {
            val recyclerView = binding?.carousel ?: return
            // The offset is negated so the target item lines up where the padded content starts;
            // the larger of the left and start padding is used.
            val offset = maxOf(recyclerView.paddingLeft, recyclerView.paddingStart)
            (recyclerView.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(currentPosition, -offset)
        }

        // The reset path clears the index both in memory and in prefs, reports the reset to
        // FeatureGate, and jumps to 0 without a padding offset.
        if(FeatureGate.shouldResetPosition(context)) {
            // Reset to first promo
            currentPosition = 0
            CarouselPrefs.setPosition(context, 0)
            FeatureGate.onPositionReset(context)
            binding?.carousel?.scrollToPosition(currentPosition)
            return
        }


        val position = CarouselPrefs.getPosition(context)
        // A stored 0 leaves both currentPosition and the layout as they are.
        if (position > 0) {
            currentPosition = position
            scrollCarouselToCurrentPosition()
        }
    }

    /**
     * Resumes only when attached, RESUMED and not touching; any one of these missing leaves the
     * timer off.
     */
    private fun resumeAutoScroll() {
        // Don't resume autoScroll if not attached to window
        if (!isAttachedToWindow) return

        if (lifecycleState != LifecycleState.RESUMED) return
        if (touching) return

        scrollSuspended = false
        // Starting the timer first is safe because its first tick comes INTERVAL later, after
        // restoreScrollPosition has set currentPosition.
        startAutoScroll()
        restoreScrollPosition()
    }

    private fun pauseAutoScroll() {
        // A touch has already stopped the timer in onTouchStart, so only the suspend flag and the
        // save are skipped.
        if (touching) return
        scrollSuspended = true
        stopAutoScroll()
        // Saves the auto-scroll counter, not a position measured from the layout as
        // saveCurrentPosition does.
        saveScrollPosition(currentPosition)
    }

    private fun startAutoScroll() {

        if (touching) return
        if (timerRunning) return

        scrollSuspended = false

        // Example with 4 items: when current is 3 (4 - 1), the carousel smooth-scrolls back to 0
        // and the counter resets. Otherwise it moves right by one cell.
        fun scrollRight(current: Int) {

            if (touching) return
            if (scrollSuspended) return

            val adapterPromoCount = adapter?.itemCount ?: 0
            if (current == adapterPromoCount - 1) {

                // Scroll to first promo
                currentPosition = 0
                binding?.carousel?.smoothScrollToPosition(0)
                return
            }

            // The first step also covers the RecyclerView's start padding. With a cell of 512 px
            // and 16 px of padding, it scrolls 528 px.
            if (currentPosition == 0) {

                // Calculate padding of recycler
                currentPosition += 1
                // Scroll distances assume every cell is 256 dp wide; they are not measured from
                // the laid-out items.
                val cellWidth = 256.0f

                val promoSize = DimensionUtils.dpToPx(context, cellWidth)
                val carouselPadding = binding?.carousel?.let { maxOf(it.paddingLeft, it.paddingStart) }

                val offset = promoSize + (carouselPadding ?: 0)
                binding?.carousel?.smoothScrollBy(offset, 0)
            } else {

                currentPosition += 1
                val cellWidth = 256.0f

                val offset = DimensionUtils.dpToPx(context, cellWidth)
                binding?.carousel?.smoothScrollBy(offset, 0)
            }
        }

        // Reads currentPosition when the tick runs, not when the Runnable is created.
        autoScrollTask = Runnable {
            scrollRight(currentPosition)
        }

        // The TimerTask runs on the Timer's own thread and only posts the task, so all view work
        // happens on the main thread.
        autoScrollTimer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    val task = autoScrollTask ?: return
                    mainHandler.post(task)
                }
            }, INTERVAL, INTERVAL)
        }
        timerRunning = true
    }

    /**
     * Returns before touching the timer if no task was ever created. A cancelled Timer cannot be
     * rescheduled, so startAutoScroll builds a new one.
     */
    private fun stopAutoScroll() {
        val task = autoScrollTask ?: return
        mainHandler.removeCallbacks(task)
        autoScrollTimer?.cancel()
        timerRunning = false
    }

    /** Tracking **/

    /**
     * Tracks a promo impression event.
     *
     * @param promo The promo that is shown, tracked together with its position in the carousel as a percentage
     */
    private fun trackPromoImpression(promo: Promo) {

        // Sends a scroll event with the promo's percentage position, then a shown event for the
        // same promo and placement.
        val promoTracker = getTrumpetInstance().getPromoTracker()
        promoTracker.trackPromoScroll(
            promo,
            getScrollPercent(promo),
            placement
        )
        promoTracker.trackPromoShown(promo, PlacementType.CAROUSEL, placement)
    }

    /**
     * All four guards must pass: attached, placement set, RESUMED and not yet logged.
     */
    private fun trackImpression() {
        if (!isAttachedToWindow) return
        if (placement.isEmpty()) return
        if (lifecycleState != LifecycleState.RESUMED) return
        if (impressionLogged) return

        val promoTracker = getTrumpetInstance().getPromoTracker()
        promoTracker.trackPlacementViewed(placement)
        promoTracker.trackPlacementImpression(placement, PlacementType.CAROUSEL)
        impressionLogged = true
    }

    /** Updating **/

    private fun updateBadge() {
        // Marks promos seen only when badges are enabled and the carousel is expanded.
        if (notificationBadgeEnabled && isCarouselVisible()) {
            getTrumpetInstance().markPromosSeen()
        }
    }

    /*** TrumpetListener implementation **************************************************** **/

    override fun onConsentChanged() {}

    override fun onCarouselHidden() {}

    /**
     * A reload request from Trumpet reruns the whole background load and main-thread apply.
     */
    override fun reloadAd() = reloadPromos()

    override fun onBadgeUpdated() {}

    override fun onConfigChanged() {}

    override fun onPromosEmpty() {}

    override fun onSessionStart() {}

    override fun onSessionEnd() {}

    override fun onMessagesRefreshed() {}

    /*** View lifecycle *************************************************************************** */

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registers before the collapsed check, so Trumpet callbacks such as reloadAd still arrive
        // while collapsed.
        getTrumpetInstance().addListener(this)
        getTrumpetInstance().log { "Carousel attached to window" }

        // Don't autoscroll if collapsed
        if(collapsable && !isCarouselVisible()) return

        // The impression is tried here as well, because onResumeCarousel may have run before the
        // view was attached.
        trackImpression()
        resumeAutoScroll()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // While touching, pauseAutoScroll would return early, so the position is measured and
        // saved directly instead.
        if (touching) {
            saveCurrentPosition()
        } else {
            pauseAutoScroll()
        }

        scrollListener?.release()

        //Unregister view
        getTrumpetInstance().removeListener(this)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Orientation is set before inflating, so the title row and the carousel inflated into
        // this view stack vertically.
        orientation = VERTICAL
        binding = CarouselBinding.inflate(LayoutInflater.from(context), this)

        // The ad loads in parallel with the promos; its callback triggers a second reloadPromos.
        val loadAdsFromConfig = getTrumpetInstance().isAdsEnabled()
        if (loadAdsFromConfig) {
            loadAd()
        }

        // setupRecycler must run before attachScrollListener, because the scroll listener is added
        // to the carousel set up here.
        bindTitle()
        setupRecycler()
        attachScrollListener()
    }

    /*** Rendering **/

    private fun setupRecycler() {
        // Horizontal and not reversed, so index 0 sits at the start edge.
        binding?.carousel?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

        // This runs before initialize, so the placement is still empty here; applyPromos
        // overwrites it before any cells are created.
        adapter = PromoAdapter(
            placement,
            getTrumpetInstance().isAdsEnabled(),
            object: MessageSmallCellView.OnPromoClickListener {
                override fun onPromoClick(promo: Promo) {
                    // A click on the first item, or on a promo not in the list (index -1), leaves
                    // auto-scroll running. Clicks on later items stop it.
                    val position: Int = adapter?.promos?.indexOf(promo) ?: 0
                    if (position > 0) onTouchStart()
                }
            }
        )
        binding?.carousel?.adapter = adapter

        // Returning false keeps normal RecyclerView scrolling. The first intercepted event marks
        // touching and stops the timer.
        binding?.carousel?.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {

            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {

                if (!touching) onTouchStart()
                return false
            }

            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}
            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
        })
    }

    private fun bindTitle() {
        // A custom title set on the Trumpet instance takes precedence over the configured carousel
        // title text.
        val config = getTrumpetInstance().getConfig()
        val titleConfig = config.carouselTitle

        val titleText = binding?.title
        titleText?.let {
            val defaultTitle = getTrumpetInstance().getCustomCarouselTitle()
            it.text = defaultTitle ?: titleConfig.text
        }

        // When collapsed, a title click acts as a click on the expand button. Otherwise it opens
        // the promos, but only if the context resolves to a FragmentActivity.
        binding?.titleContainer?.setOnClickListener {
            if (collapsable && !isCarouselVisible()) {
                // If collapsed, clicking on the title will expand the carousel
                binding?.collapseExpandButton?.callOnClick()
            } else {
                val trumpet = getTrumpetInstance()
                val activity = ContextUtils.findActivity(context) as? FragmentActivity ?: return@setOnClickListener
                trumpet.showPromos(activity, placement)
                getTrumpetInstance().getPromoTracker().trackTitleClick(placement)
                binding?.trumpetIcon?.onMessagesOpened()
            }
        }
    }

    private fun attachScrollListener() {
        binding?.carousel?.let {
            // The listener reports position changes back to onPositionChanged, which turns them
            // into impression tracking.
            scrollListener = CarouselScrollListener(
                it,
                { position -> onPositionChanged(position) }
            ).also { listener ->
                binding?.carousel?.addOnScrollListener(listener)
            }
        }
    }

    /**
     * Looks up the promo at the reported adapter position and sends its scroll and shown events.
     */
    private fun onPositionChanged(position: Int) {
        val promos = adapter?.promos
        if (promos != null && promos.isNotEmpty()) {
            if (promos.size < position) return
        }
        val promo = promos?.get(position) ?: return
        trackPromoImpression(promo)
    }

    private fun onTouchStart() {
        // Set before stopping the timer, so a tick already posted returns early on its touching
        // check.
        touching = true
        stopAutoScroll()
    }

    private fun expand() {
        // Shows the carousel, switches the button icon and stores the expanded state in prefs.
        binding?.carousel?.visibility = View.VISIBLE
        binding?.collapseExpandButton?.setImageResource(R.drawable.ic_expand)
        CarouselPrefs.setCollapsed(context, false)

        // Expanding counts as seeing the promos: the badge is cleared and the promos are marked
        // seen.
        if(notificationBadgeEnabled) {
            binding?.trumpetIcon?.setNotificationBadgeEnabled(false)
            getTrumpetInstance().markPromosSeen()
        }

        // Reset scroll position to 0 on expand
        if(FeatureGate.shouldResetPosition(context)) {
            // Here restoreScrollPosition takes its reset branch and returns the carousel to index
            // 0.
            restoreScrollPosition()
        }
    }

    private fun collapse() {
        // Only the inner RecyclerView is hidden; the title row and the button stay visible.
        binding?.carousel?.visibility = View.GONE
        binding?.collapseExpandButton?.setImageResource(R.drawable.ic_collapse)
        CarouselPrefs.setCollapsed(context, true)

        // Show badge if not already shown
        if(notificationBadgeEnabled) {
            // The badge goes back on only when badges are enabled.
            binding?.trumpetIcon?.setNotificationBadgeEnabled(true)
        }
    }

    // region [Internal] - Lifecycle state

    private enum class LifecycleState {
        /**
         * Only RESUMED is checked by the guards in resumeAutoScroll and trackImpression; the other
         * states record how far setup has gone.
         */
        NOT_INITIALIZED,
        INITIALIZED,
        RESUMED,
        PAUSED
    }

    // endregion

    // region [Analytics] - Helper method

    private fun getScrollPercent(promo: Promo): Int {

        // Index times 100 over the count, rounded. Index 2 of 5 gives 40, and the last of 5 gives
        // 80, so 100 is not reached. A promo missing from the list gives -20 for 5 promos.
        val promoList: List<Promo> = adapter?.promos ?: return 0

        val promoIndex = promoList.indexOf(promo)
        val promoCount = adapter?.promos?.size ?: return 0

        val decimal = promoIndex.toDouble() / promoCount.toDouble()
        val scrollPercent = decimal * 100.0
        return scrollPercent.roundToInt()
    }

    // endregion

    private fun getTrumpetInstance() = Trumpet.getInstance(context)

    private fun loadAd() {

        // Build AdLoader
        val adLoaderBuilder = AdLoader.Builder(context, adUnitId)
            .forNativeAd { loadedNativeAd: NativeAd ->
                nativeAd = loadedNativeAd
                // The ad is stored before the reload, so the following applyPromos passes it to
                // the adapter.
                reloadPromos()
            }

        // VideoOptions
        val videoOptions = VideoOptions.Builder().setStartMuted(true).build()

        // NativeAdOptions
        val adOptions = NativeAdOptions.Builder().setVideoOptions(videoOptions).build()

        // Attach options
        adLoaderBuilder.withNativeAdOptions(adOptions)

        // Attach listener
        val loadAdListener = object : AdListener() {}
        // An empty AdListener keeps the default handling for every ad event.
        adLoaderBuilder.withAdListener(loadAdListener)
        val adLoader = adLoaderBuilder.build()

        // Request
        adLoader.loadAd(AdRequest.Builder().build())
    }

    /**
     * Loads the promos on a background thread and applies them on the main thread.
     */
    private fun reloadPromos() {
        // Passes this view along, so loadPromos can hand the result back to it on the main thread.
        AppExecutors.background().execute { loadPromos(this) }
    }

    /**
     * Reads the promos from Trumpet and hands them to `applyPromos` on the main thread.
     *
     * @param view The current `TrumpetCarouselView`, the target of the UI updates.
     */
    private fun loadPromos(view : TrumpetCarouselView) {

        // Get promos
        val promos: List<Promo> = getTrumpetInstance().getPromos()

        // Execute on main
        AppExecutors.main().execute { applyPromos(view, promos) }
    }

    /**
     * Binds the placement, the promos and the native ad to the adapter.
     *
     * - If the promo list is empty, it hides the view.
     * - Otherwise, it restores the scroll position and shows the view.
     *
     * @param view The `TrumpetCarouselView` instance to update.
     * @param promos The current list of promos.
     */
    private fun applyPromos(view: TrumpetCarouselView, promos: List<Promo>) {

        // The adapter is updated before the empty check, so an empty list also clears the cells.
        // Each of the promo and ad setters calls notifyDataSetChanged.
        val promoAdapter = adapter
        promoAdapter?.placement = placement
        promoAdapter?.promos = promos
        promoAdapter?.nativeAd = nativeAd

        if (promos.isEmpty()) {
            getTrumpetInstance().log { "No promos to show in carousel" }
            // Hides this whole view, including the title row, not just the inner carousel.
            view.visibility = View.GONE
            return
        }

        // Restores the scroll position after the new data is set, so the target index exists in
        // the adapter.
        view.restoreScrollPosition()
        view.visibility = View.VISIBLE
    }

    /**
     * Item count equals the promo count. The ad slot, when enabled, takes a promo's row instead of
     * adding a row.
     */
    private class PromoAdapter(
        var placement: String,
        private var adSlotEnabled: Boolean,
        private val clickListener: MessageSmallCellView.OnPromoClickListener )
        : RecyclerView.Adapter<BaseViewHolder>() {

        companion object {

            /**
             * The adapter position given to the ad when the slot is enabled; the promo at index 1
             * is then not shown.
             */
            private const val AD_NUMBER = 1
            /**
             * How many items after the bound one get their background image preloaded.
             */
            private const val PRELOAD_COUNT = 3
            private const val VIEW_TYPE_SMALL = 0
            /**
             * The view type that onCreateViewHolder maps to the ad cell; any type other than this
             * and VIEW_TYPE_SMALL throws there.
             */
            private const val VIEW_TYPE_AD = 6
        }

        /*Data */

        var promos: List<Promo> = listOf()
            set(value) {
                // The preload cache is cleared because its indexes refer to the previous list.
                field = value
                preloadedIndexes.clear()
                notifyDataSetChanged()
            }

        var nativeAd: NativeAd? = null
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        /**
         * Indexes whose background image already reached Glide's cache, so preloadImages skips
         * them.
         */
        private val preloadedIndexes: MutableSet<Int> = mutableSetOf()

        override fun getItemCount(): Int = promos.size

        override fun getItemViewType(position: Int): Int {
            // The slot check comes before the promo lookup, so position 1 becomes an ad whatever
            // promo sits there.
            if (adSlotEnabled) {
                if (position == AD_NUMBER) return VIEW_TYPE_AD
            }
            val promo = promos[position]
            // Every promo, whatever its template, uses the small cell.
            return if (promo.templateId == Template.TEMPLATE_1) VIEW_TYPE_SMALL else VIEW_TYPE_SMALL
        }

        /*** Lifecycle **/

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {

            // Layout inflater taken from the parent view, used by both factories below.
            val inflater = ContextUtils.layoutInflater(parent)

            fun bindSmall(): SmallCellViewHolder {
                val binding = SmallCellBinding.inflate(inflater, parent, false)
                binding.cell.setSize(MessageSmallCellView.Size.SMALL)
                return SmallCellViewHolder(binding, placement, clickListener)
            }

            fun bindAd(): AdViewHolder {
                val binding = AdCellBinding.inflate(inflater, parent, false)
                binding.cell.setup()
                return AdViewHolder(binding)
            }

            // A view type outside the two constants throws IllegalArgumentException.
            return when (viewType) {
                VIEW_TYPE_AD -> bindAd()
                VIEW_TYPE_SMALL -> bindSmall()
                else -> throw IllegalArgumentException("Unknown viewType $viewType")
            }
        }

        override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {

            if (holder is SmallCellViewHolder) {
                // The second argument is the item's percentage position from getPercentOf, not its
                // index.
                holder.bindPromo(promos[position], getPercentOf(position))
            } else if (holder is AdViewHolder) {
                holder.bindAd(nativeAd)
            }

            // Load next images into cache to achieve seamless transitions
            val context = holder.itemView.context
            // Preloading runs for ad rows too, starting from the ad's position.
            preloadImages(context, position)
        }

        // region [Internal] - Analytics

        private fun getPercentOf(idx: Int): Int {
            // Same formula as getScrollPercent: index 3 of 6 gives 50.
            return (idx.toDouble() / promos.size.toDouble() * 100.0).roundToInt()
        }

        // endregion

        // region [Internal] - Preloading

        private fun preloadImages(context: Context, start: Int) {
            // Wraps past the end of the list. With 6 promos and start 4, the items preloaded are
            // 5, then 6 % 6 = 0, then 7 % 6 = 1.
            for (offset in 1 until PRELOAD_COUNT + 1) {

                var index = start + offset
                if (index >= promos.size) {
                    index %= promos.size
                }

                // Indexes already cached are skipped.
                if (preloadedIndexes.contains(index)) continue

                Glide
                    .with(context)
                    .load(promos[index].backgroundImage)
                    .listener(object : RequestListener<Drawable> {

                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable>,
                            isFirstResource: Boolean
                        ): Boolean {
                            // Returning true tells Glide the failure is handled. The index is not
                            // recorded, so a later bind tries it again.
                            return true
                        }

                        override fun onResourceReady(
                            resource: Drawable,
                            model: Any,
                            target: Target<Drawable>?,
                            dataSource: DataSource,
                            isFirstResource: Boolean): Boolean {

                            // Each loop pass declares its own index, so this records the item
                            // whose image finished loading.
                            preloadedIndexes.add(index)
                            return true
                        }
                    }).preload()
            }
        }

        // endregion
    }

    /**
     * Common parent type, so one adapter can hold both promo and ad holders.
     */
    private abstract class BaseViewHolder(view: View): RecyclerView.ViewHolder(view)

    /**
     * The placement is copied when the holder is created and is not updated when the adapter's
     * placement changes.
     */
    private class SmallCellViewHolder(
        private val binding: SmallCellBinding,
        private val placement: String,
        private val clickListener: MessageSmallCellView.OnPromoClickListener
    ): BaseViewHolder(binding.root) {

        /*** Data */

        private var promo: Promo? = null

        /*** Internal **/

        fun bindPromo(promo: Promo, position: Int) {
            this.promo = promo
            // The position argument carries the percentage from getPercentOf.
            binding.cell.bind(
                promo,
                PlacementType.CAROUSEL,
                placement,
                position,
                clickListener
            )
        }
    }

    /**
     * Holds the ad cell; a null ad is passed through to the cell's bind.
     */
    private class AdViewHolder(
        private val binding: AdCellBinding
    ): BaseViewHolder(binding.root) {

        /*** Internal **/

        fun bindAd(ad: NativeAd?) {
            // The ad is bound with the CAROUSEL placement type.
            binding.cell.bind(ad, PlacementType.CAROUSEL)
        }
    }

    /**
     * An interface with no members; initialize and applyCollapsable take it as a parameter.
     */
    interface CarouselListener
}
