package xlarge.dk.progressivemedia.rflib.job;

/**
 * Receives a job when Job.deliver runs, on the delivering thread.
 */
public interface Callback {

	public abstract void onComplete(Job job);
}
