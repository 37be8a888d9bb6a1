/*
 * Delivers one job's callback on a new thread for Job.start.
 */
package xlarge.dk.progressivemedia.rflib.job;

final class JobStarter implements Runnable {
	private Job job;

	JobStarter(Job job) { this(job, (byte) 0); }

	private JobStarter(Job job, byte unused){
		this.job = job;
	}

	@Override
	public final void run() {
		this.job.deliver();
	}
}
