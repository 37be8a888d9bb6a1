package dk.torlatro.android;

final class ExitTask implements Runnable {
    /**
     * Does nothing when there is no surface. Otherwise instance is cleared before the process is
     * ended.
     */
    public final void run() {
        // Verify gl surface
        if( PMActivity.instance.glSurface != null ) {
            // Close surface
            PMActivity.instance.glSurface.onActivityDestroy();
            // Set instance variable to null as our view no longer exists
            PMActivity.instance = null;
            // Exit forcefully
            System.exit( 0 );
        }
    }
}
