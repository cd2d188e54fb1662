/*
 * Tests the stores and parsers the screens rely on, with no activity involved. ProgressStore is
 * checked for its in-progress window, continue list, per-title removal and time format.
 * FavoritesStore is checked for keeping a film and a series with the same id apart, and for
 * reading an older preference layout. Episode.fromJson is checked for its runtime parsing, default
 * title, link choice and key. State lives in the application's shared preferences, so each
 * assertion depends on the saves made earlier in the same test.
 */
package com.PeldaRex.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the screens rest on: progress, favourites and episode data. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void progressWindowContinueChoicePerTitleRemovalAndFormat() throws Exception {
        // 10 000 of 100 000 ms, exactly 10%, is not in progress, while 10 001 ms is, so the lower
        // bound is exclusive.
        ProgressStore.savePosition(app, "201_1_1", 10_000, 100_000);
        assertFalse(ProgressStore.inProgress(app, "201_1_1"));
        ProgressStore.savePosition(app, "201_1_1", 10_001, 100_000);
        assertTrue(ProgressStore.inProgress(app, "201_1_1"));
        // 95% counts as finished rather than in progress.
        ProgressStore.savePosition(app, "101_-1_0", 95_000, 100_000);
        assertFalse(ProgressStore.inProgress(app, "101_-1_0"));
        ProgressStore.savePosition(app, "201_-1_0", 40_000, 100_000);
        // The short sleeps give each save a distinct time, so which save is the latest per title
        // is fixed.
        Thread.sleep(5);
        ProgressStore.savePosition(app, "201_1_2", 50_000, 100_000);
        Thread.sleep(5);
        ProgressStore.savePosition(app, "202_1_1", 30_000, 100_000);
        Thread.sleep(5);
        ProgressStore.savePosition(app, "202_2_1", 99_000, 100_000);

        // Series 201 is expected to show only its latest episode, 201_1_2, and film 201 is a
        // separate entry. Series 202 is absent because its latest save, 202_2_1, is at 99%, even
        // though 202_1_1 sits at 30%.
        List<ProgressStore.Entry> lista = ProgressStore.continueList(app, 10);
        assertEquals(2, lista.size());
        assertEquals("201_1_2", lista.get(0).key);
        assertEquals("201_-1_0", lista.get(1).key);
        assertTrue(lista.get(1).filme);
        // The second argument caps the list length.
        assertEquals(1, ProgressStore.continueList(app, 1).size());

        // With false, only series 201 is removed, and all its episode positions go with it, so
        // 201_1_1 reads 0. The film with the same id stays.
        ProgressStore.removeTitle(app, false, "201");
        lista = ProgressStore.continueList(app, 10);
        assertEquals(1, lista.size());
        assertEquals("201_-1_0", lista.get(0).key);
        assertEquals(0, ProgressStore.getPosition(app, "201_1_1"));

        // Under an hour the format is mm:ss, an hour or more gives h:mm:ss, and a negative value
        // shows as 00:00.
        assertEquals("01:05", ProgressStore.format(65_000));
        assertEquals("1:00:00", ProgressStore.format(3_600_000));
        assertEquals("00:00", ProgressStore.format(-5));
    }

    @Test
    public void favouritesAreKeptPerTypeAndOldKeysMigrate() throws Exception {
        // The same id, 550, saved once as a film and once as a series gives two entries, and
        // removing the film leaves the series favourite.
        FavoritesStore.add(app, "550", "Mesmo Id", "", "7", "2020", 0, "Dublado", FavoritesStore.FILME);
        FavoritesStore.add(app, "550", "Mesmo Id", "", "7", "2020", 1, "Dublado", FavoritesStore.SERIE);
        assertEquals(2, FavoritesStore.getAll(app).size());
        FavoritesStore.remove(app, "550", FavoritesStore.FILME);
        assertFalse(FavoritesStore.isFavorite(app, "550", FavoritesStore.FILME));
        assertTrue(FavoritesStore.isFavorite(app, "550", FavoritesStore.SERIE));

        // The older layout is a map keyed by the bare id, with tipo "Filme". Reading it must treat
        // 777 as a film favourite only.
        JSONObject antigo = new JSONObject().put("777", new JSONObject().put("idtmdb", "777").put("tipo", "Filme"));
        app.getSharedPreferences("favorites_cache", 0).edit().putString("items", antigo.toString()).commit();
        assertTrue(FavoritesStore.isFavorite(app, "777", FavoritesStore.FILME));
        assertFalse(FavoritesStore.isFavorite(app, "777", FavoritesStore.SERIE));
    }

    @Test
    public void episodeRuntimeFormatsLinkAndKey() throws Exception {
        // Each case pairs a duracao string with the expected minutes. "00:47:00" is read as h:m:s
        // and "45:00" as m:s. "1h 2min" gives 60 + 2 = 62 and "2 H" gives 120. 3000 is read as
        // seconds, 3000 / 60 = 50, while 90 stays as minutes.
        String[][] casos = {{"45 min", "45"}, {"00:47:00", "47"}, {"1h 2min", "62"}, {"2 H", "120"},
                {"3000", "50"}, {"90", "90"}, {"45:00", "45"}};
        for (String[] c : casos) {
            // The input string is the failure message, so a miss names its case.
            assertEquals(c[0], Integer.parseInt(c[1]), Episode.fromJson(new JSONObject().put("duracao", c[0])).runtime);
        }
        // "n/a" in runtime does not parse, so minutos gives 30. With no titulo, the title defaults
        // to "Episódio" plus the number. A JSON null player_dub makes link fall back to
        // player_leg.
        Episode e = Episode.fromJson(new JSONObject().put("runtime", "n/a").put("minutos", "30")
                .put("temporada", 2).put("numero", 3).put("player_leg", "leg").put("player_dub", JSONObject.NULL));
        assertEquals(30, e.runtime);
        assertEquals("Episódio 3", e.titulo);
        assertEquals("leg", e.link());
        assertEquals("201_2_3", e.key("201"));
        // Once a dubbed link is set, link prefers it over the subtitled one.
        e.playerDub = "dub";
        assertEquals("dub", e.link());
    }
}
