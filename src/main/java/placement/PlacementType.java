package placement;

/**
 * Where a promo is shown: in a carousel, or in the promos list opened by showPromos.
 */
public enum PlacementType {
    CAROUSEL,
    LIST
}
