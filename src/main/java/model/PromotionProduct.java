package model;

/**
 * The products sold in the app and their store ids. AD_FREE is a one-time (in-app) product, the
 * others are subscriptions.
 */
public enum PromotionProduct {
    AD_FREE("baby_sleep_remove_ads", false),
    SUBSCRIPTION_YEARLY("baby_sleep_pro_yearly", true),
    ANNUAL_DISCOUNT_1("baby_sleep_pro_yearly_discount_1", true),
    ANNUAL_DISCOUNT_2("baby_sleep_pro_yearly_discount_2", true),
    ANNUAL_DISCOUNT_3("baby_sleep_pro_yearly_discount_3", true),
    MONTHLY_PROMOTION("baby_sleep_pro_monthly_promo", true),
    ANNUAL_PROMOTION("baby_sleep_pro_yearly_promo", true);

    private final String id;
    private final boolean subscription;

    PromotionProduct(String id, boolean subscription) {
        this.id = id;
        this.subscription = subscription;
    }

    public String getId() {
        return id;
    }

    /**
     * True only for the id of a product above that is a subscription; unknown ids are not.
     */
    public static boolean isSubscriptionId(String id) {
        for (PromotionProduct product : values()) {
            if (product.id.equals(id)) {
                return product.subscription;
            }
        }
        return false;
    }
}
