/*
 * Holds the owned item list from a successful inventory query and answers exact-match membership
 * checks against it.
 */
package eu.dranovo.utils.billing;

import java.util.List;

/**
 * The items the user owns, as the store listed them.
 */
public class Inventory {
    private final List<String> ownedSkus;

    Inventory(List<String> ownedSkus) {
        this.ownedSkus = ownedSkus;
    }

    public boolean hasPurchase(String sku) {
        return ownedSkus.contains(sku);
    }
}
