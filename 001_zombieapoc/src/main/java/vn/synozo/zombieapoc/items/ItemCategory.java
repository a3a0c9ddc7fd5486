package vn.synozo.zombieapoc.items;

/**
 * Grouping for custom items. ZItem returns MISC unless an item overrides getCategory().
 */
enum ItemCategory {
    WEAPON,     // Súng, dao, roi
    CONSUMABLE, // Thuốc, đồ ăn
    THROWABLE,  // Lựu đạn, vật phẩm ném được
    UTILITY,    // Unique items (Sống sót, vv...)
    MISC        // Vật phẩm khác
}
