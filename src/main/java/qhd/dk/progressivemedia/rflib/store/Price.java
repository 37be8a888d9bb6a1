/*
 * Pairs two strings fixed at construction and hands them back unchanged; there are no setters, so
 * an instance never changes once built.
 */
package qhd.dk.progressivemedia.rflib.store;

/**
 * A product's price text and the currency that goes with it.
 */
public final class Price {
    private String    price;
    private String    description;

    public Price(String price, String description) {
        this.price = price;
        this.description = description;
    }

    public String getPrice() {
        return price;
    }

    public String getDescription() {
        return description;
    }
}
