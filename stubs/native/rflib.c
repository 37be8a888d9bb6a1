/*
 * Stand-in for the native library rflib, which is not here. It is empty: the ports load it with
 * System.loadLibrary("rflib"), and the renderer and mixer behind PMGraphics and PMAudioAPI are
 * Java stand-ins in stubs/java.
 */
