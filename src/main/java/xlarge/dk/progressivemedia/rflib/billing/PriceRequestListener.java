/*
 * Callback that answers a price query: when its job completes it looks the sku up in
 * PurchaseManager's product tables. It then either fails the job or stores a price and currency
 * pair as the job's result.
 */
package xlarge.dk.progressivemedia.rflib.billing;

import xlarge.dk.progressivemedia.rflib.job.Callback;
import xlarge.dk.progressivemedia.rflib.job.Job;
import xlarge.dk.progressivemedia.rflib.job.ResultJob;
import xlarge.dk.progressivemedia.rflib.core.StringTable;

final class PriceRequestListener
  implements Callback
{
  private String sku;

  PriceRequestListener(String paramString)
  {
    this.sku = paramString;
  }

  @Override
  public final void onComplete(Job paramJob)
  {
    ResultJob localResultJob = (ResultJob)paramJob;
    int i = PurchaseManager.findProductIndex(this.sku);
    // findProductIndex returns -1 for an unknown sku and also for a null one, so such queries
    // always fail.
    if (i < 0)
    {
      localResultJob.markFailed();
    }
    else
    {
      StringTable.getString(PurchaseManager.productCodes[i]);
      // The price string is built from the float, so the table entry 0.99F gives "0.99". It is
      // paired with the fixed currency "DKK".
      String price = "" + PurchaseManager.productPrices[i];
      localResultJob.setResult(new StringPair(price, "DKK"));
      localResultJob.markSucceeded();
    }
  }
}
