/*
 * An AsyncJob carrying one arbitrary payload object that a listener can read back through
 * getPayload.
 */
package large.dk.progressivemedia.rflib.job;

public final class Task extends AsyncJob {
    private Object payload;

    public final Object getPayload() {
        return this.payload;
    }

    public final void setPayload(Object obj) {
        this.payload = obj;
    }
}
