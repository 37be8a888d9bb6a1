package xlarge.dk.progressivemedia.rflib.job;

/**
 * Takes a started job and arranges its delivery; JobQueue implements it.
 */
public interface Dispatcher {

	public abstract void dispatch(Job job);
}
