/*
 * Connects the Trumpet library to the app: init attaches Trumpet to the Application, then
 * configures and starts it with EventReporter and BannerAdProvider; the style methods adjust a
 * TrumpetIconView or TextView in place, and the canShow methods each pair a RemoteConfigManager
 * flag with Prefs.hasPlayPass().
 */
package app.integration

import android.app.Application
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.host.FontCache
import app.host.Prefs
import app.remoteconfig.RemoteConfigManager
import util.DimensionUtils
import com.ironsource.sdk.mediation.R
import com.torverel.trumpet.model.App
import com.torverel.trumpet.ui.icon.TrumpetIconView
import core.Trumpet
import net.zentetor.babysleep.ads.AdsManager

object AppSetup {
    @JvmStatic
    fun init(application: Application) {
        Trumpet.attach(application)
        // Native ads are enabled only when the remote flag is on and AdsManager.canShowAds() is
        // true.
        Trumpet.getInstance().setNativeAdsEnabled(
            RemoteConfigManager.isTrumpetNativeAdEnabled() && AdsManager.canShowAds(),
        )
        val locale = application.resources.configuration.locale
        // The third App argument is the negation of AdsManager.canShowAds(); country and language
        // come from the current configuration locale.
        Trumpet.getInstance().start(
            application, App(
                "Baby Sleep", "net.zentetor.babysleep",
                !AdsManager.canShowAds(),
                locale.country, locale.language,
            ),
            EventReporter, BannerAdProvider,
        )

        val appName = application.getString(R.string.default_app_name)
        Trumpet.getInstance().setAppName(appName)
        Trumpet.getInstance().setShortName(appName)
    }

    fun styleIcon(iconView: TrumpetIconView) {
        iconView.setNotificationBadgeEnabled(false)
        iconView.setIconDrawableResource(R.drawable.ic_trumpet_item)
        // These layout params must already exist; the 10 dp end margin applies only when they are
        // MarginLayoutParams.
        iconView.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
        iconView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        (iconView.layoutParams as? ViewGroup.MarginLayoutParams)?.marginEnd =
            DimensionUtils.dpToPx(iconView.context, 10f)
        // The icon image gets a fixed 22.97 dp height, wrapped width and FIT_CENTER, so it scales
        // to that height; the !! throws if it has no layout params.
        iconView.setIconStyle { v ->
            v.layoutParams!!.width = ViewGroup.LayoutParams.WRAP_CONTENT
            v.layoutParams!!.height = DimensionUtils.dpToPx(v.context, 22.97f)
            v.scaleType = ImageView.ScaleType.FIT_CENTER
        }
    }

    fun styleText(textView: TextView) {
        textView.isAllCaps = true
        textView.typeface = FontCache.getDefaultTypeface(textView.context)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
        textView.setShadowLayer(
            2f, 0f, 1f,
            ContextCompat.getColor(textView.context, R.color.app_colorBg)
        )
        textView.setTextColor(ContextCompat.getColor(textView.context, R.color.white))
    }

    fun setAdsEnabled(enabled: Boolean) {
        Trumpet.getInstance().setAdsEnabled(enabled)
    }

    /**
     * Needs the remote flag on and Prefs.hasPlayPass() false; the two checks below follow the same
     * rule.
     */
    fun canShowHomeCarousel(): Boolean =
        RemoteConfigManager.isCarouselHomeEnabled() && !Prefs.hasPlayPass()

    fun canShowSettingsCarousel(): Boolean =
        RemoteConfigManager.isCarouselSettingsEnabled() && !Prefs.hasPlayPass()

    @JvmStatic
    fun canShowHomeIcon(): Boolean =
        RemoteConfigManager.isIconHomeEnabled() && !Prefs.hasPlayPass()
}
