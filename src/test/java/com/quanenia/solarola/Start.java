/*
 * Runs the game under Robolectric from system properties. It prints the port, then after two
 * frames and after each action, the scene and the new news lines.
 */
package com.quanenia.solarola;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the app in its host and plays the given actions, printing what a player would see. Not
 * part of the test run; the README gives the command:
 * -Dscreen=WxH (landscape pixels) and -Dactions=a,b,... where an action is frames:N, until:SCENE,
 * tap:X:Y, drag:X1:Y1:X2:Y2, key:NAME (DPAD_UP, ENTER, BACK, ...), tilt:X:Y:Z, pause or resume.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.GlDriver.class)
public class Start {
    @Test
    public void run() throws Exception {
        // Uses 800x480 when -Dscreen is absent.
        Host host = Host.start(System.getProperty("screen", "800x480"));
        System.out.println("port: " + host.port());
        // With no surface there is nothing to drive, so only the port is printed.
        if (host.surface == null)
            return;
        host.frames(2);
        show("start", host);
        String actions = System.getProperty("actions", "");
        // An empty property gives no actions. Splitting it would yield one empty action, which the
        // switch would reject.
        for (String action : actions.isEmpty() ? new String[0] : actions.split(",")) {
            String[] a = action.split(":");
            int[] n = new int[a.length];
            for (int i = 1; i < a.length; i++)
                n[i] = a[0].equals("key") ? 0 : (int) Float.parseFloat(a[i]);
            switch (a[0]) {
                case "frames": host.frames(n[1]); break;
                // After 1200 frames, about 19 seconds of real time, the run moves on whether or
                // not the scene was reached.
                case "until": host.until(n[1], 1200); break;
                case "tap": host.tap(n[1], n[2]); break;
                case "drag": host.drag(n[1], n[2], n[3], n[4]); break;
                case "key": host.key(KeyEvent.keyCodeFromString("KEYCODE_" + a[1])); break;
                case "tilt": host.tilt(Float.parseFloat(a[1]), Float.parseFloat(a[2]), Float.parseFloat(a[3])); break;
                case "pause": host.pause(); break;
                case "resume": host.resume(); break;
                default: throw new IllegalArgumentException("unknown action " + action);
            }
            show(action, host);
        }
    }

    private static void show(String action, Host host) throws ReflectiveOperationException {
        System.out.println(action + " -> scene " + host.scene());
        for (String line : host.news())
            System.out.println("  " + line);
    }
}
