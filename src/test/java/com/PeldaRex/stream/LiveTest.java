/*
 * Drives the home screen's channels and games tabs under Robolectric. Each test seeds the "cached"
 * preferences with a feed, opens HomeActivity, switches tab and reads the list in the tab's
 * fragment. It then taps the first card twice, once before and once after pagar. The first tap
 * must raise the gate dialog, and the second must start PlayerActivity with the stream URL, origin
 * and referer as extras. The games test also moves the main looper's clock to run the tab's
 * refresh, and checks that leaving the tab stops it.
 */
package com.PeldaRex.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** J7 and J8: live channels and games, behind the subscription gate. */
public class LiveTest extends AppTest {

    /**
     * Set by aba and then read by tocar, so each test must call aba before tocar.
     */
    private HomeActivity home;

    private RecyclerView aba(int tab, String chave, String cache) throws Exception {
        // commit writes synchronously, so the seeded feed is in place before HomeActivity is built
        // and reads it.
        app.getSharedPreferences("cached", 0).edit().putString(chave, cache).commit();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(tab).performClick();
        // The fragment for the tapped tab may not be attached right after the click, so the test
        // waits for it. It then idles the main looper so posted work fills the adapter before the
        // list is read.
        ate(() -> home.getSupportFragmentManager().findFragmentById(R.id.homeFragment) != null);
        ShadowLooper.idleMainLooper();
        return home.getSupportFragmentManager().findFragmentById(R.id.homeFragment).getView().findViewById(R.id.recyclerview2);
    }

    /** Taps a card: unpaid shows the gate popup; paid opens the player. */
    private Intent tocar(View card) throws Exception {
        card.findViewById(R.id.cardview1).performClick();
        // While unpaid, the click must start no activity and must show the gate dialog instead,
        // which is dismissed before paying.
        assertNull(aberta(home));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        pagar();
        card.findViewById(R.id.cardview1).performClick();
        Intent player = aberta(home);
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        return player;
    }

    @Test
    public void channelOpensThePlayerWithItsUrlAndHeadersOncePaid() throws Exception {
        RecyclerView canais = aba(R.id.tabCanais, "canais", Http.get("https://live-feed.example/api/canais", null));
        // The feed seeded here was fetched over the network, so the count comes from that live
        // answer.
        assertEquals(3, canais.getAdapter().getItemCount());
        Intent p = tocar(canais.getChildAt(0));
        assertEquals("Esporte Um", p.getStringExtra("canal_nome"));
        assertEquals("https://player.example/api/player/canais/esporte-um", p.getStringExtra("canal_url"));
        assertEquals("https://player.example/", p.getStringExtra("canal_origin"));
        assertEquals("https://player.example", p.getStringExtra("canal_referer"));
    }

    @Test
    public void gamesShowTheirStatusRefreshAndOpenThePlayerOncePaid() throws Exception {
        // Seeding an empty list makes the tab start with no games, so any games that appear later
        // can only come from the refresh.
        RecyclerView jogos = aba(R.id.tabJogos, "jogos", "[]");
        assertEquals(0, jogos.getAdapter().getItemCount());
        // Advancing the looper clock by 30 seconds fires the refresh, and the wait then covers its
        // network round trip.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        ate(() -> jogos.getAdapter().getItemCount() == 3);
        String t = textos(home);
        // The collected screen text is the failure message, so a miss prints everything that was
        // shown.
        assertTrue(t, t.contains("AO VIVO") && t.contains("Encerrado") && t.contains("Amanhã"));
        assertTrue(t.contains("Verde FC") && t.contains("1 x 0"));

        Intent p = tocar(jogos.getChildAt(0));
        assertEquals("https://embedprime.lat/api/player/jogos/301", p.getStringExtra("canal_url"));
        assertEquals("https://embedprime.lat/", p.getStringExtra("canal_origin"));
        assertEquals("https://embedprime.lat", p.getStringExtra("canal_referer"));

        // Leaving the tab ends its 30-second refresh.
        home.findViewById(R.id.tabInicio).performClick();
        ShadowLooper.idleMainLooper();
        // The cache is reset to "[]" after leaving the tab. If the refresh still ran, 30 more
        // seconds would overwrite it with the three fetched games. The sleep gives any such
        // background fetch time to return before the looper runs its result, so an unchanged "[]"
        // shows the refresh stopped.
        app.getSharedPreferences("cached", 0).edit().putString("jogos", "[]").commit();
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        assertEquals("[]", app.getSharedPreferences("cached", 0).getString("jogos", ""));
    }
}
