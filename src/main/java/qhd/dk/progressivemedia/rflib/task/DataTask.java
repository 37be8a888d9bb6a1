package qhd.dk.progressivemedia.rflib.task;

/**
 * A {@link Task} that can carry an arbitrary object payload.
 */
public final class DataTask extends Task {

    /** The data carried by this task; type depends on usage. */
    private Object value = null;

    /**
     * Returns the data carried by this task.
     *
     * @return the task's stored object, or {@code null} if none has been set
     */
    public final Object getValue() {
        // Stays null until setValue is called. The stored object is returned as it was given, not
        // copied.
        return this.value;
    }

    /**
     * Stores a data object in this task.
     *
     * @param value the object to associate with this task
     */
    public final void setValue(Object value) {
        // There is no lock here, unlike the Task setters. Set the value before start() so that a
        // dispatcher thread sees it.
        this.value = value;
    }
}
