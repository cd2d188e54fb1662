/*
 * Starts the splash MainActivity twice. With the network marked online by AppStart.redeOnline, it
 * must cache all seven feeds, store the subscription answer and move on to HomeActivity. Without
 * that call it must move on to DownloadsActivity, which then shows its empty-list message.
 */
package com.PeldaRex.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J1 and J2: the splash online and offline. */
public class StartTest extends AppTest {

    @Test
    public void onlineLoadsTheSevenFeedsChecksTheSubscriptionAndOpensHome() throws Exception {
        AppStart.redeOnline(app);
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = proxima(splash);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        SharedPreferences cached = app.getSharedPreferences("cached", 0);
        for (String k : new String[]{"ep", "filme", "serie", "altafilme", "seriealta", "jogos", "canais"}) {
            // Each feed must be stored as a non-empty JSON array of objects, so each value starts
            // with "[{".
            assertTrue(k, cached.getString(k, "").startsWith("[{"));
        }
        assertTrue(cached.getString("filme", "").contains("Noite Sem Fim"));
        // the stub's 404 is read as "no subscription" and stored, not as a network failure
        assertTrue(app.getSharedPreferences("assinatura", 0).contains("ativo"));
        assertFalse(Assinatura.atual(app).ativo);
    }

    @Test
    public void offlineOpensDownloads() throws Exception {
        // redeOnline is not called here, so the splash takes the offline path.
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = proxima(splash);
        assertEquals(DownloadsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(textos(abrir(DownloadsActivity.class, next)).contains("Nenhum download"));
    }
}
