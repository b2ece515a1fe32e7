/*
 * Holds the banner unit's data for AdManagerData, built only from userId, providerList and an h_2;
 * the constructor maps h_2 getters to superclass arguments, and equals, hashCode and toString work
 * on the three constructor values.
 */
package app.adsdata

import app.reload.ReloadConfig
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.model.NetworkSettings
import com.ironsource.mediationsdk.model.h_2

/**
 * Two h_2 values are rescaled by 1000: b() is integer-divided, so 2500 becomes 2, and i() is
 * multiplied as a Long, so 30 becomes 30000 in the MANUAL_WITH_AUTOMATIC_RELOAD config.
 */
class BannerAdManagerData(
    private val userId: String?,
    private val providerList: List<NetworkSettings>?,
    private val configs: h_2
) : AdManagerData(
    IronSource.AD_UNIT.BANNER, userId, providerList,
    configs.d(), configs.a(), (configs.b() / 1000).toInt(), configs.c(),
    configs.g(), -1,
    ReloadConfig(
        ReloadConfig.ReloadMode.MANUAL_WITH_AUTOMATIC_RELOAD,
        configs.d().j(), configs.d().b(),
        configs.i() * 1000L,
    ),
    configs.e(), configs.f(), configs.l(), configs.o(), configs.n(), configs.m()
) {
    /**
     * Every other superclass argument is a constant or read from configs, so comparing these three
     * fields covers all inputs.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is BannerAdManagerData) return false

        if (getUserId() != other.getUserId()) return false
        if (getProviderList() != other.getProviderList()) return false
        if (configs != other.configs) return false

        return true
    }

    override fun hashCode(): Int {
        var result = getUserId().hashCode()
        result = 31 * result + getProviderList().hashCode()
        result = 31 * result + configs.hashCode()
        return result
    }

    override fun getProviderList(): List<NetworkSettings>? {
        return providerList
    }

    override fun getUserId(): String? {
        return userId
    }

    override fun toString(): String {
        return "BannerAdManagerData(userId=${getUserId()}, providerList=${getProviderList()}, configs=$configs)"
    }

}
