/*
 * Returns the current profile's id from the instance held by AppServices, fetched on every call.
 */
package app.remoteconfig

import core.AppServices

class UserIdProvider {
    fun getProfileId() : String {
        return AppServices.holder.getInstance().getProfile().getId()
    }
}
