/*
 * Tests the favourites screen over three entries added straight to FavoritesStore: one series, and
 * two films, the first film with a dub link. It checks the counts on the all, films and series
 * tabs. It then opens a film with its link, removes one row, and clears the rest through the
 * overflow menu after confirmation.
 */
package com.PeldaRex.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

/** J10: favourites listed by tab, opened, removed one by one and all at once. */
public class FavoritesTest extends AppTest {

    @Test
    public void listsByTabOpensRemovesAndDeletesAll() throws Exception {
        FavoritesStore.add(app, "201", "Casa das Sombras", "", "8.4", "2024", 2, "Dublado", FavoritesStore.SERIE);
        // The 5 ms pauses separate the times at which the entries are added. On the films tab the
        // second row is the entry for 101.
        Thread.sleep(5);
        FavoritesStore.add(app, "101", "Noite Sem Fim", "", "7.8", "2024", 0, "Dublado", FavoritesStore.FILME,
                "https://player.example/media/noite.wav", "");
        Thread.sleep(5);
        FavoritesStore.add(app, "103", "O Pequeno Dragão", "", "8.1", "2022", 0, "Dublado", FavoritesStore.FILME);
        FavoritesActivity f = abrir(FavoritesActivity.class, new Intent(app, FavoritesActivity.class));
        assertEquals(3, itens(f, R.id.rvFavorites));
        f.findViewById(R.id.tabMovies).performClick();
        assertEquals(2, itens(f, R.id.rvFavorites));
        f.findViewById(R.id.tabSeries).performClick();
        assertEquals(1, itens(f, R.id.rvFavorites));

        f.findViewById(R.id.tabMovies).performClick();
        RecyclerView rv = f.findViewById(R.id.rvFavorites);
        rv.getChildAt(1).performClick();
        Intent i = aberta(f);
        assertEquals(MovieDetailsActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("101", i.getStringExtra("idtmdb"));
        // The stored dub link is passed to the details screen.
        assertEquals("https://player.example/media/noite.wav", i.getStringExtra("player_dub"));

        // Removing row 0 on the films tab leaves one film listed and two entries in the store.
        rv.getChildAt(0).findViewById(R.id.btnRemoveFav).performClick();
        assertEquals(1, itens(f, R.id.rvFavorites));
        assertEquals(2, FavoritesStore.getAll(app).size());

        f.findViewById(R.id.btnMore).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.menuDeleteAll).performClick();
        confirmar();
        assertTrue(FavoritesStore.getAll(app).isEmpty());
        assertTrue(f.findViewById(R.id.emptyBox).isShown());
    }
}
