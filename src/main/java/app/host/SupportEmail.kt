/*
 * Collects owned subscriptions, owned products, the app name and the SDK user id, builds a body
 * through a_2.b_2, and passes it with the context and a fixed support address to a_2.d.
 */
package app.host

import android.content.Context
import billing.PurchaseStore
import com.torverel.ivorysdk.core.Ivory_Java
import io.torverel.commons.android.a_2
import io.presage.R

object SupportEmail {
    @JvmStatic
    fun sendSupportEmail(context: Context) {
        val activeSubscriptions = PurchaseStore.getOwnedSubscriptions()
        val consumedPurchases = PurchaseStore.getOwnedProducts()
        val appName = context.getString(R.string.app_name)
        val userId = Ivory_Java.Instance.UserProfile.GetUserId()

        a_2.d(
            context,
            "contact@company.example",
            a_2.b_2(
                appName,
                activeSubscriptions,
                consumedPurchases,
                userId
            )
        )
    }
}
