/*
 * Callback that AsyncJob.execute invokes with the job being dispatched.
 */
package large.dk.progressivemedia.rflib.job;

public interface JobListener {
    void onJobFinished(AsyncJob asyncJob);
}
