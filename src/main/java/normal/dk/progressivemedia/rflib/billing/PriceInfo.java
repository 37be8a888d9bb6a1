/*
 * Carries a price as two strings fixed at construction; nothing parses, checks or formats them,
 * and each getter returns its string exactly as given.
 */
package normal.dk.progressivemedia.rflib.billing;

/**
 * A product's price as the store answers it: getName gives the amount and getId the currency.
 */
public final class PriceInfo {
    private String amount;
    private String currency;

    public PriceInfo(String amount, String currency) {
        this.amount = amount;
        this.currency = currency;
    }

    public String getId() {
        return currency;
    }

    public String getName() {
        return amount;
    }
}
