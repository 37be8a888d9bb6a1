/*
 * Receives started jobs in place of a new thread; CallbackQueue queues them.
 */
package large.dk.progressivemedia.rflib.job;

public interface JobSink {
    void accept(AsyncJob asyncJob);
}
