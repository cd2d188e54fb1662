/*
 * Tests the series and films tabs of the home screen and the filter sheet, all against the stub
 * catalogue. aba stores a one-title first page, fetched from the stub, in the "cached"
 * preferences, so the tab opens with one grid item. A synthetic scroll from rolar then loads more
 * titles, and categoriaTerror taps the first category tile. Each tab test ends with semServidor,
 * which points the server at an unreachable host and back. It then calls sairLogo, which leaves
 * the tab right after a reply lands and expects no exceptions on other threads.
 */
package com.PeldaRex.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** J4, J5, J6: browsing series and films from the home tabs, and the filter sheet. */
public class BrowseTest extends AppTest {

    /** Opens a home tab whose cache holds a short first page of one title. */
    private View aba(int tab, String chave, String lista) throws Exception {
        // limite=1 asks the stub for one title; the raw reply is stored unchanged under the tab's
        // cache key.
        String umTitulo = Http.get("https://catalog-mirror.example/xtream/" + lista + "/listar?limite=1", null);
        app.getSharedPreferences("cached", 0).edit().putString(chave, umTitulo).commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(tab).performClick();
        // The tab's fragment is attached asynchronously, so the test waits until the fragment
        // container holds one.
        ate(() -> home.getSupportFragmentManager().findFragmentById(R.id.homeFragment) != null);
        return home.getSupportFragmentManager().findFragmentById(R.id.homeFragment).getView();
    }

    private static int grade(View v) {
        // Expects the title grid to have an adapter already.
        return ((RecyclerView) v.findViewById(R.id.recyclerview2)).getAdapter().getItemCount();
    }

    private static void rolar(View v) throws Exception {
        // View.onScrollChanged is protected, so it is called through reflection on the scroll
        // container. This delivers a scroll from y 0 to y 10 with no drag or layout.
        Method m = View.class.getDeclaredMethod("onScrollChanged", int.class, int.class, int.class, int.class);
        m.setAccessible(true);
        m.invoke(v.findViewById(R.id.scroll_explorar), 0, 10, 0, 0);
    }

    private static void categoriaTerror(View v) {
        ((RecyclerView) v.findViewById(R.id.recyclerview1)).getChildAt(0).findViewById(R.id.imageview2).performClick();
    }

    /** A category tapped while the server is out of reach: the tries end and the grid shows again. */
    private void semServidor(View v) throws Exception {
        Thread.sleep(1500); // the grid's reveal timers of earlier replies run first
        ShadowLooper.idleMainLooper();
        app.getSharedPreferences("server", 0).edit().putString("serv", "https://fora-do-ar.example").commit();
        categoriaTerror(v);
        // Once the tries end, the grid must be visible again and the progress bar hidden.
        ate(() -> v.findViewById(R.id.recyclerview2).isShown());
        assertTrue(v.findViewById(R.id.recyclerview2).isShown() && !v.findViewById(R.id.progressbar1).isShown());
        // The reachable address is restored so that sairLogo's request can succeed.
        app.getSharedPreferences("server", 0).edit().putString("serv", "https://catalog-mirror.example").commit();
    }

    /** Taps a category and leaves the tab as soon as its reply lands; gives what crashed on other threads meanwhile. */
    private static List<Throwable> sairLogo(View v) throws Exception {
        RecyclerView g = v.findViewById(R.id.recyclerview2);
        // The old adapter is kept because a new adapter instance shows that the category reply has
        // been applied.
        RecyclerView.Adapter<?> antes = g.getAdapter();
        List<Throwable> erros = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler padrao = Thread.getDefaultUncaughtExceptionHandler();
        // Background crashes are recorded here instead of ending the run. The finally block puts
        // the previous handler back even if the waiting throws.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> erros.add(e));
        try {
            categoriaTerror(v);
            ate(() -> g.getAdapter() != antes);
            ((android.app.Activity) v.getContext()).findViewById(R.id.tabInicio).performClick();
            ShadowLooper.idleMainLooper();
            // The pause gives background work time to finish, or to crash into the handler.
            Thread.sleep(1500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(padrao);
        }
        return erros;
    }

    @Test
    public void seriesPageOnScrollFilterByCategoryAndOpenASeries() throws Exception {
        View v = aba(R.id.tabSeries, "serie", "series");
        // The cached first page yields one title; one scroll brings the series grid to two.
        assertEquals(1, grade(v));
        rolar(v);
        ate(() -> grade(v) == 2);
        assertEquals(2, grade(v));

        categoriaTerror(v);
        ate(() -> grade(v) == 1);
        // The two spaces after the colon are part of the expected label.
        assertEquals("Categoria:  Terror", ((TextView) v.findViewById(R.id.text_categoria)).getText().toString());
        RecyclerView g = v.findViewById(R.id.recyclerview2);
        // The test waits for the single card to be laid out before clicking it.
        ate(() -> g.getChildCount() == 1);
        g.getChildAt(0).findViewById(R.id.cardview2).performClick();
        Intent i = aberta((android.app.Activity) v.getContext());
        assertEquals(SeriesDetailsActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("201", i.getStringExtra("idtmdb"));

        // imageview1 opens the filter sheet, and "tipo" names which catalogue it filters.
        v.findViewById(R.id.imageview1).performClick();
        assertEquals("Series", aberta((android.app.Activity) v.getContext()).getStringExtra("tipo"));
        semServidor(v);
        // "[]" is the string form of an empty list, meaning no thread crashed.
        assertEquals("[]", sairLogo(v).toString());
    }

    @Test
    public void filmsPageOnScrollAndFilterByCategory() throws Exception {
        View v = aba(R.id.tabFilmes, "filme", "filmes");
        rolar(v);
        // For films, one scroll brings the grid from the one cached title to four.
        ate(() -> grade(v) == 4);
        assertEquals(4, grade(v));
        categoriaTerror(v);
        ate(() -> grade(v) == 1);
        assertEquals(1, grade(v));
        v.findViewById(R.id.imageview1).performClick();
        assertEquals("Filmes", aberta((android.app.Activity) v.getContext()).getStringExtra("tipo"));
        semServidor(v);
        assertEquals("[]", sairLogo(v).toString());
    }

    @Test
    public void filterSheetListsOnlyMatchingTitlesAndOpensOne() throws Exception {
        BottomSheetFilterActivity f = abrir(BottomSheetFilterActivity.class,
                new Intent(app, BottomSheetFilterActivity.class).putExtra("tipo", "Filmes"));
        ((EditText) f.findViewById(R.id.etAno)).setText("2022");
        f.findViewById(R.id.btnAplicar).performClick();
        ate(() -> itens(f, R.id.rvFiltro) > 0);
        assertEquals(1, itens(f, R.id.rvFiltro));
        ((RecyclerView) f.findViewById(R.id.rvFiltro)).getChildAt(0).performClick();
        Intent i = aberta(f);
        assertEquals(MovieDetailsActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("103", i.getStringExtra("idtmdb"));

        BottomSheetFilterActivity s = abrir(BottomSheetFilterActivity.class,
                new Intent(app, BottomSheetFilterActivity.class).putExtra("tipo", "Series"));
        ((EditText) s.findViewById(R.id.etCategoria)).setText("Faroeste");
        s.findViewById(R.id.btnAplicar).performClick();
        ate(() -> s.findViewById(R.id.tvVazio).isShown());
        assertTrue(s.findViewById(R.id.tvVazio).isShown());
        ((EditText) s.findViewById(R.id.etCategoria)).setText("comedia");
        s.findViewById(R.id.btnAplicar).performClick();
        ate(() -> itens(s, R.id.rvFiltro) == 1);
        assertEquals(1, itens(s, R.id.rvFiltro));

        // With the server unreachable, the same search shows the empty box with a text starting
        // "Falha ao carregar (".
        app.getSharedPreferences("server", 0).edit().putString("serv", "https://fora-do-ar.example").commit();
        s.findViewById(R.id.btnAplicar).performClick();
        ate(() -> s.findViewById(R.id.tvVazio).isShown());
        assertTrue(textos(s).contains("Falha ao carregar ("));
    }
}
