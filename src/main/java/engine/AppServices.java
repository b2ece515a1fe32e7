package engine;

import android.content.Context;

/**
 * Holds the subscription engine. initBilling creates it; App then starts it with the remote
 * config and the products.
 */
public class AppServices {

    public static SubscriptionEngine billing;

    public static void initBilling(Context context) {
        billing = new SubscriptionEngine(context);
    }

    /**
     * The side of the engine that receives events and makes offers: the engine itself.
     */
    public static SubscriptionEngine getEvents() {
        return billing;
    }
}
