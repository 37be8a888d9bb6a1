/*
 * A Task that also carries one arbitrary object, stored and returned unchanged.
 */
package zallavel.dk.progressivemedia.rflib.task;

public final class PayloadTask extends Task {
    private Object payload;

    public final Object getPayload() {
        return payload;
    }

    public final void setPayload(Object obj) {
        payload = obj;
    }
}
