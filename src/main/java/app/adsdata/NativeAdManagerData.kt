/*
 * Holds the native ad unit's data for AdManagerData from userId, providerList and an n_2; the
 * constructor maps n_2 getters to superclass arguments, and equals, hashCode and toString depend
 * only on the three constructor values.
 */
package app.adsdata

import app.reload.ReloadConfig
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.model.NetworkSettings
import com.ironsource.mediationsdk.model.n_2

/**
 * configs.c() is integer-divided by 1000 before toInt, so 1999 becomes 1; the reload config is
 * MANUAL with its two values from configs.d(), also passed as the fourth argument.
 */
class NativeAdManagerData(
    private val userId: String?,
    private val providerList: List<NetworkSettings>?,
    private val configs: n_2
) : AdManagerData(
    IronSource.AD_UNIT.NATIVE_AD, userId, providerList, configs.d(), configs.b(),
    (configs.c() / 1000).toInt(),
    configs.a(), configs.f(), -1, ReloadConfig(
        ReloadConfig.ReloadMode.MANUAL,
        configs.d().j(), configs.d().b(), -1L,
    ),
    configs.h(), configs.i(), configs.j(),
    configs.m(), configs.l(), configs.k()
) {
    /**
     * Comparing configs covers the superclass state, since all of it apart from constants comes
     * from configs.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is NativeAdManagerData) return false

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
        return "NativeAdManagerData(userId=${getUserId()}, providerList=${getProviderList()}, configs=$configs)"
    }
}
