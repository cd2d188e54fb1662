/*
 * Exercises SearchActivity. digitar sets the query text and advances the main looper by 500 ms, so
 * work the screen posts with a delay can run. The first test counts results per tab, opens a
 * result, and checks the history shown for a too-short query. The second points the "server"
 * preference at an unreachable host, checks the error, restores the host and retries by tapping
 * the empty box.
 */
package com.PeldaRex.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

/** J9: search with tabs, the short query, history, an error and its retry. */
public class SearchTest extends AppTest {

    private SearchActivity s;

    private void digitar(String texto) throws Exception {
        ((EditText) s.findViewById(R.id.etSearch)).setText(texto);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    @Test
    public void searchesFiltersByTabOpensAResultAndKeepsHistory() throws Exception {
        s = abrir(SearchActivity.class, new Intent(app, SearchActivity.class));
        digitar("ro");
        // The query matches one film and one series, so the all tab shows 2 and each type tab
        // shows 1; the series tab is the last one selected.
        ate(() -> itens(s, R.id.rvResults) == 2);
        assertEquals(2, itens(s, R.id.rvResults));
        s.findViewById(R.id.tabMovies).performClick();
        assertEquals(1, itens(s, R.id.rvResults));
        s.findViewById(R.id.tabSeries).performClick();
        assertEquals(1, itens(s, R.id.rvResults));
        ShadowLooper.idleMainLooper();
        View card = ((RecyclerView) s.findViewById(R.id.rvResults)).getChildAt(0);
        ArrayList<View> remover = new ArrayList<>();
        card.findViewsWithText(remover, "Remover", View.FIND_VIEWS_WITH_TEXT);
        // No view on a search card carries the text "Remover".
        assertTrue(remover.isEmpty());
        // Tapping the series card must open the series details screen for id 202.
        card.performClick();
        Intent i = aberta(s);
        assertEquals(SeriesDetailsActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("202", i.getStringExtra("idtmdb"));

        // One letter is below the two-letter minimum the search route enforces. The list empties,
        // no error box shows, and the history box offers the earlier query "ro" instead.
        digitar("r");
        assertEquals(0, itens(s, R.id.rvResults));
        assertFalse(s.findViewById(R.id.emptyBox).isShown());
        assertTrue(s.findViewById(R.id.historyBox).isShown());
        assertEquals("ro", ((TextView) s.findViewById(R.id.tvHistory)).getText().toString());
        s.findViewById(R.id.btnHistoryRemove).performClick();
        assertFalse(s.findViewById(R.id.historyBox).isShown());
    }

    @Test
    public void aFailedSearchShowsTheErrorAndATapRetries() throws Exception {
        // Changed before the activity opens, so its first search fails.
        app.getSharedPreferences("server", 0).edit().putString("serv", "https://fora-do-ar.example").commit();
        s = abrir(SearchActivity.class, new Intent(app, SearchActivity.class));
        digitar("casa");
        ate(() -> s.findViewById(R.id.emptyBox).isShown());
        assertTrue(((TextView) s.findViewById(R.id.tvEmpty)).getText().toString().startsWith("Falha na pesquisa"));

        // Restored before the tap, so the retry reaches the working host only if it reads the
        // preference again.
        app.getSharedPreferences("server", 0).edit().putString("serv", "https://catalog-mirror.example").commit();
        s.findViewById(R.id.emptyBox).performClick();
        ate(() -> itens(s, R.id.rvResults) == 1);
        assertEquals(1, itens(s, R.id.rvResults));
    }
}
