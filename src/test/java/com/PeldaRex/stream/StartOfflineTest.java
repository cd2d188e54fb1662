package com.PeldaRex.stream;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/** J2: with no validated network the splash opens the downloads screen. */
@RunWith(RobolectricTestRunner.class)
public class StartOfflineTest {
    @Test
    public void offlineStartOpensDownloads() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = null;
        for (int i = 0; i < 50 && next == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            next = shadowOf(main).getNextStartedActivity();
        }
        assertEquals(DownloadsActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(DownloadsActivity.class, next).setup();
    }
}
