/*
 * Builds the ReloadConfig for a unit from a v_2; create delegates to buildAdConfig, which picks
 * the mode and reads two values from config.k().
 */
package app.adsdata

import app.reload.ReloadConfig
import com.ironsource.mediationsdk.model.v_2

object AdConfigFactory {
    fun create(config: v_2, isUnitManual: Boolean): ReloadConfig =
            buildAdConfig(config, isUnitManual)

    private fun buildAdConfig(config: v_2, isUnitManual: Boolean): ReloadConfig {
        // isUnitManual outranks the config.k().e() flag, so a manual unit is MANUAL whatever that
        // flag holds.
        val mode = when {
            isUnitManual -> ReloadConfig.ReloadMode.MANUAL
            config.k().e() -> ReloadConfig.ReloadMode.AUTOMATIC_LOAD_WHILE_SHOW
            else -> ReloadConfig.ReloadMode.AUTOMATIC_LOAD_AFTER_CLOSE
        }
        return ReloadConfig(
                mode,
                config.k().j(),
                config.k().b(), -1L
        )
    }

}
