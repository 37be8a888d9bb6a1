/*
 * Tracks a unit of work through new, started, succeeded and failed states and hands it to its
 * listener. start picks where the listener runs: on the calling thread if deferred, through the
 * sink if one is set, otherwise on a new thread.
 */
package large.dk.progressivemedia.rflib.job;

public class AsyncJob {
    private JobListener listener;
    private JobSink sink;
    // 0 = new, 1 = started, 2 = succeeded, 3 = failed
    private int state = 0;
    private boolean deferred = false;

    public final synchronized void setListener(JobListener jobListener) {
        this.listener = jobListener;
    }

    public final synchronized void setSink(JobSink jobSink) {
        this.sink = jobSink;
    }

    public final boolean isFinished() {
        return this.state == 2 || this.state == 3;
    }

    public final boolean isSucceeded() {
        return this.state == 2;
    }

    public final void defer() {
        this.deferred = true;
    }

    public final void execute() {
        // The listener must be set before start, or dispatch throws a NullPointerException.
        this.listener.onJobFinished(this);
    }

    public final synchronized void start() {
        this.state = 1;
        if (this.deferred) {
            execute();
        } else if (this.sink != null) {
            this.sink.accept(this);
        } else {
            new Thread(new DispatchTask(this)).start();
        }
    }

    public final synchronized void complete() {
        this.state = 2;
        // Wakes any thread waiting on this job's monitor.
        notifyAll();
    }

    public final synchronized void fail() {
        this.state = 3;
        notifyAll();
    }
}
