/*
 * Answers a price task for one product id. It looks the id up in StoreManager's product tables and
 * fails the task if the id is unknown. Otherwise it sets a payload of the price text and "DKK",
 * then completes the task.
 */
package large.dk.progressivemedia.rflib.store;

import large.dk.progressivemedia.rflib.engine.StringPair;
import large.dk.progressivemedia.rflib.job.AsyncJob;
import large.dk.progressivemedia.rflib.job.JobListener;
import large.dk.progressivemedia.rflib.job.Task;
import large.dk.progressivemedia.rflib.tables.StringTable;

final class PriceQuery implements JobListener {
    private String sku;

    PriceQuery( String sku )
    {
        this.sku = sku;
    }

    @Override
    public void onJobFinished( AsyncJob job )
    {
        Task task = (Task)job;

        int index = StoreManager.indexOfProduct( sku );

        if( index < 0 )
        {
            task.fail();
        }
        else
        {
            String title = StringTable.getString(
                StoreManager.productCodes[index] );

            // The float price becomes text by string concatenation, so 0.99f gives "0.99".
            String value = "" + StoreManager.prices[index];
            task.setPayload( new StringPair( value, "DKK" ) );
            task.complete();
        }

    }
}
