/*
 * An immutable pair of strings for a store product: the price and a second field returned as the
 * title.
 */
package zallavel.dk.progressivemedia.rflib.store;

/**
 * A product's price and its second field, the currency, which is read as the title.
 */
public final class Price
{
	private String price;
	private String title;

	public Price( String price, String title )
	{
		this.price = price;
		this.title = title;
	}

	public String getPrice()
	{
		return price;
	}

	public String getTitle()
	{
		return title;
	}
}
