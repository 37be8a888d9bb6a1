/*
 * Job that also holds one result object, set and read by callers.
 */
package xlarge.dk.progressivemedia.rflib.job;

public final class ResultJob extends Job {

	private Object result;

	public ResultJob() {
		super();
	}

	public final Object getResult() {
		return this.result;
	}

	public final void setResult(Object result) {
		this.result = result;
	}
}
