/*
 * Runs one job's listener on whatever thread runs it; AsyncJob.start gives it a new thread. The
 * byte argument is ignored.
 */
package large.dk.progressivemedia.rflib.job;

final class DispatchTask implements Runnable {
    private AsyncJob job;

    DispatchTask(AsyncJob job) {
        this(job, (byte) 0);
    }

    private DispatchTask(AsyncJob job, byte b) {
        this.job = job;
    }

    @Override
    public final void run() {
        this.job.execute();
    }
}
