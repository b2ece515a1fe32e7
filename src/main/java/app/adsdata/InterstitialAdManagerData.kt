/*
 * Holds the interstitial unit's data for AdManagerData, built from userId, providerList and an m_2
 * whose getters fill the superclass arguments unchanged; equals, hashCode and toString use only
 * the three constructor values.
 */
package app.adsdata

import app.reload.ReloadConfig
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.model.NetworkSettings
import com.ironsource.mediationsdk.model.m_2

/**
 * The reload mode is fixed at MANUAL with -1L last, and its two middle values come from
 * configs.g(), the same object passed as the fourth superclass argument.
 */
class InterstitialAdManagerData(
    private val userId: String?,
    private val providerList: List<NetworkSettings>?,
    private val configs: m_2
) : AdManagerData(
    IronSource.AD_UNIT.INTERSTITIAL, userId, providerList,
    configs.g(), configs.c(), configs.d(), configs.f(), configs.b(), -1,
    ReloadConfig(
        ReloadConfig.ReloadMode.MANUAL,
        configs.g().j(), configs.g().b(), -1L
    ),
    configs.h(), configs.i(), configs.l(),
    configs.o(), configs.n(), configs.m()
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is InterstitialAdManagerData) return false

        if (getUserId() != other.getUserId()) return false
        if (getProviderList() != other.getProviderList()) return false
        if (configs != other.configs) return false

        return true
    }

    override fun hashCode(): Int {
        // A null userId hashes to 0 through Kotlin's nullable hashCode, so instances with no user
        // still hash consistently.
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
        return "InterstitialAdManagerData(userId=${getUserId()}, providerList=${getProviderList()}, configs=$configs)"
    }
}
