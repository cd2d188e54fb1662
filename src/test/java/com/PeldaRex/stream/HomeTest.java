/*
 * Tests the home screen reached from the splash. home() calls AppStart.redeOnline, starts
 * MainActivity and opens the screen it asks for next. The first test checks feed row counts from
 * the stub, the buttons and tabs, and that back shows a dialog instead of finishing, also after
 * the screen is destroyed and built again. The second seeds ProgressStore with a partly watched
 * film and series episode. It checks that the continue-watching row resumes, removes one entry and
 * clears all.
 */
package com.PeldaRex.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** J3: the home screen the splash opens. */
public class HomeTest extends AppTest {

    private HomeActivity home() throws Exception {
        AppStart.redeOnline(app);
        // HomeActivity is built from the intent the splash started, so the real hand-off is
        // followed.
        Intent next = proxima(Robolectric.buildActivity(MainActivity.class).setup().get());
        return abrir(HomeActivity.class, next);
    }

    @Test
    public void showsTheFeedsTabsAndOpensWhatEachControlNames() throws Exception {
        HomeActivity home = home();
        // The stub feeds give two new episodes, four top films and two top series.
        assertEquals(2, itens(home, R.id.rvEpisodes));
        assertEquals(4, itens(home, R.id.rvTopFilms));
        assertEquals(2, itens(home, R.id.rvTopSeries));
        RecyclerView filmes = home.findViewById(R.id.rvTopFilms);
        assertEquals("Noite Sem Fim", ((TextView) filmes.getChildAt(0).findViewById(R.id.textview1)).getText().toString());
        filmes.getChildAt(0).performClick();
        Intent detalhes = aberta(home);
        assertEquals(MovieDetailsActivity.class.getName(), detalhes.getComponent().getClassName());
        assertEquals("101", detalhes.getStringExtra("idtmdb"));
        assertEquals("https://player.example/media/noite.wav", detalhes.getStringExtra("player_dub"));

        // The two arrays run in parallel: each button must open the screen at the same index.
        int[] botoes = {R.id.btnSearch, R.id.btnFavorites, R.id.btnDownloads};
        Class<?>[] telas = {SearchActivity.class, FavoritesActivity.class, DownloadsActivity.class};
        for (int i = 0; i < botoes.length; i++) {
            home.findViewById(botoes[i]).performClick();
            assertEquals(telas[i].getName(), aberta(home).getComponent().getClassName());
        }

        home.findViewById(R.id.tabSeries).performClick();
        ate(() -> home.getSupportFragmentManager().findFragmentById(R.id.homeFragment) instanceof ExplorarFragmentActivity);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.homeFragment) instanceof ExplorarFragmentActivity);
        home.findViewById(R.id.tabInicio).performClick();
        assertTrue(home.findViewById(R.id.homeStart).isShown());

        home.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Back opens a dialog and the screen does not start finishing.
        assertFalse(home.isFinishing());

        // As on a rotation: the screen goes while its dialog shows, and the new screen's back opens another.
        ShadowDialog.getLatestDialog().dismiss();
        ActivityController<HomeActivity> girada = Robolectric.buildActivity(HomeActivity.class).setup();
        girada.get().getOnBackPressedDispatcher().onBackPressed();
        // The old screen's dialog is taken before destroy, so the new screen's back must show a
        // different dialog that is showing.
        Dialog antes = ShadowDialog.getLatestDialog();
        girada.pause().stop().destroy();
        abrir(HomeActivity.class, new Intent(app, HomeActivity.class)).getOnBackPressedDispatcher().onBackPressed();
        assertNotSame(antes, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void continueWatchingRowResumesRemovesAndClears() throws Exception {
        ProgressStore.saveMeta(app, true, "101", "Noite Sem Fim", "", "https://player.example/media/noite.wav", "");
        // 65 000 ms is 1 min 5 s, so the film's entry reads "Continuar de 01:05".
        ProgressStore.savePosition(app, "101_-1_0", 65_000, 600_000);
        ProgressStore.saveMeta(app, false, "201", "Casa das Sombras", "", "", "");
        ProgressStore.savePosition(app, "201_1_2", 120_000, 2_700_000);
        HomeActivity home = home();
        RecyclerView row = home.findViewById(R.id.rvContinue);
        assertEquals(2, itens(home, R.id.rvContinue));
        assertTrue(textos(home).contains("Continuar de 01:05"));

        // Row 0 is the series entry, which opens SeriesDetailsActivity for 201.
        row.getChildAt(0).performClick();
        Intent i = aberta(home);
        assertEquals(SeriesDetailsActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("201", i.getStringExtra("idtmdb"));

        // A long press drops the entry from the row and resets its saved position to 0.
        row.getChildAt(0).performLongClick();
        assertEquals(1, itens(home, R.id.rvContinue));
        assertEquals(0, ProgressStore.getPosition(app, "201_1_2"));

        // The clear button empties the row.
        home.findViewById(R.id.btnClearProgress).performClick();
        assertEquals(0, itens(home, R.id.rvContinue));
    }
}
