/*
 * Queued by notifyPurchase through queueEventOnGL. It reports the purchased sku to
 * PurchaseManager.callback.
 */
package xlarge.dk.progressivemedia.rflib.billing;

final class PurchasedEventRunnable
  implements Runnable
{
  private String sku;

  PurchasedEventRunnable(String paramString)
  {
    this.sku = paramString;
  }

  @Override
  public final void run()
  {
    PurchaseManager.callback.onPurchased(this.sku);
  }
}
