/*
 * Holds the rewarded video unit's data for AdManagerData from userId, providerList, a v_2 and an
 * isManual flag; unlike the other unit types it gets its ReloadConfig from AdConfigFactory, so
 * isManual and the v_2 together choose the reload mode.
 */
package app.adsdata

import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.model.NetworkSettings
import com.ironsource.mediationsdk.model.v_2

/**
 * configs.c() fills the slot the other unit types pass as -1, and configs.h() is passed without
 * rescaling.
 */
class RewardedVideoAdManagerData(
    private val userId: String?,
    private val providerList: List<NetworkSettings>?,
    private val configs: v_2,
    private val isManual: Boolean
) : AdManagerData(
    IronSource.AD_UNIT.REWARDED_VIDEO, userId, providerList,
    configs.k(),
    configs.g(), (configs.h()), configs.j(),
    configs.b(), configs.c(),
    AdConfigFactory.create(configs, isManual),
    configs.l(),
    configs.m(), configs.f(), configs.q(), configs.p(), configs.o(),
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is RewardedVideoAdManagerData) return false

        if (getUserId() != other.getUserId()) return false
        if (getProviderList() != other.getProviderList()) return false
        if (configs != other.configs) return false
        // isManual must take part here because it changes the ReloadConfig built from the same
        // configs.
        if (isManual != other.isManual) return false

        return true
    }

    override fun hashCode(): Int {
        // A null userId hashes to 0.
        var result = getUserId().hashCode()
        result = 31 * result + getProviderList().hashCode()
        result = 31 * result + configs.hashCode()
        // the flag contributes 1 or 0
        result = 31 * result + (if (isManual) 1 else 0)
        return result
    }

    override fun getProviderList(): List<NetworkSettings>? {
        return providerList
    }

    override fun getUserId(): String? {
        return userId
    }

    override fun toString(): String {
        return "RewardedVideoAdDataManager(userId=${getUserId()}, providerList=${getProviderList()}, configs=$configs, isManual=$isManual)"
    }

}
