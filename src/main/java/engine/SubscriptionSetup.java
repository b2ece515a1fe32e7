package engine;

import java.util.List;

/**
 * The products the subscription engine offers: the base (standard price) product and its
 * discounted variants, in the order they are offered.
 */
public class SubscriptionSetup {

    private final String baseProductId;
    private final List<String> discountedProductIds;

    public SubscriptionSetup(String baseProductId, List<String> discountedProductIds) {
        this.baseProductId = baseProductId;
        this.discountedProductIds = discountedProductIds;
    }

    public String getBaseProductId() {
        return baseProductId;
    }

    public List<String> getDiscountedProductIds() {
        return discountedProductIds;
    }
}
