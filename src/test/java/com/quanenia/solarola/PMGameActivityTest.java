/*
 * Checks which port the activity chooses from the screen size: with no screen given there is no
 * surface and the layout stays empty, while 1280x720 runs qhd.
 */
package com.quanenia.solarola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.GlDriver.class)
public class PMGameActivityTest {
    @Test
    public void aPortraitScreenGetsAnEmptyLayout() {
        Host host = Host.start(null);
        assertNull(host.surface);
        // The content view's first child is the layout the activity set, and it must hold no
        // views.
        ViewGroup content = host.activity.findViewById(android.R.id.content);
        RelativeLayout layout = (RelativeLayout) content.getChildAt(0);
        assertEquals(0, layout.getChildCount());
    }

    @Test
    public void a720pScreenRunsTheQhdPort() {
        assertEquals("qhd", Host.start("1280x720").port());
    }
}
