/*
 * Callback that starts a purchase when its StoreRequest completes. It makes the job
 * PurchaseManager's activeRequest, so billing responses settle it, then asks the billing service
 * to buy the sku.
 */
package xlarge.dk.progressivemedia.rflib.billing;

import xlarge.dk.progressivemedia.rflib.job.Callback;
import xlarge.dk.progressivemedia.rflib.job.Job;

final class PurchaseRequestListener
  implements Callback
{
  private String sku;

  PurchaseRequestListener(String paramString)
  {
    this.sku = paramString;
  }

  @Override
  public final void onComplete(Job paramJob)
  {
    PurchaseManager.activeRequest = (StoreRequest)paramJob;
    // If the service refuses at once, the job fails and the slot is cleared so no later response
    // touches it.
    if (!PurchaseManager.billingService.requestPurchase(this.sku, null))
    {
      paramJob.markFailed();
      PurchaseManager.activeRequest = null;
    }
  }
}
