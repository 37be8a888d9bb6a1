/*
 * A Job with a finished flag, which notifyPurchase sets and processRequest reads on RESULT_OK.
 */
package xlarge.dk.progressivemedia.rflib.billing;

import xlarge.dk.progressivemedia.rflib.job.Job;

public final class StoreRequest extends Job
{
  public boolean finished = false;
}
