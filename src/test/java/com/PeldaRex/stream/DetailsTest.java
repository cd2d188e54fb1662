/*
 * Tests the film and series detail screens against the stub: loading, favourites, and the paid
 * gate on play and download. Before pagar, play and download start nothing and leave a dialog
 * showing. After it, play opens PlayerActivity with a key made of title id, season and episode,
 * and a download ends as "Baixado". Reopening a screen checks what the stores kept: saved
 * position, downloads and watched marks. The last test loads from an unreachable host and checks
 * that a failed screen ignores favourite and download until a retry succeeds.
 */
package com.PeldaRex.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** J11 and J12: film and series details, favourite, play and download behind the gate. */
public class DetailsTest extends AppTest {

    private static String texto(android.app.Activity a, int id) {
        // Returns the text of a TextView as a plain String.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void filmShowsItsDetailsFavouritesPlaysAndDownloadsOncePaid() throws Exception {
        MovieDetailsActivity d = abrir(MovieDetailsActivity.class, new Intent(app, MovieDetailsActivity.class)
                .putExtra("idtmdb", "103").putExtra("player_dub", "https://player.example/media/dragao.wav")
                .putExtra("player_leg", "https://player.example/media/dragao-leg.wav").putExtra("audio", "Dublado"));
        // Details arrive asynchronously, so a non-empty title marks the end of the load.
        ate(() -> texto(d, R.id.tvTitulo).length() > 0);
        assertEquals("O Pequeno Dragão", texto(d, R.id.tvTitulo));
        assertTrue(texto(d, R.id.tvInfo).contains("2022"));

        // The first click stores the favourite with the dub link from the intent; the second click
        // removes it, leaving the store empty.
        d.findViewById(R.id.btnFavorite).performClick();
        assertTrue(FavoritesStore.isFavorite(app, "103", FavoritesStore.FILME));
        assertEquals("https://player.example/media/dragao.wav", FavoritesStore.getAll(app).get(0).optString("player_dub"));
        d.findViewById(R.id.btnFavorite).performClick();
        assertTrue(FavoritesStore.getAll(app).isEmpty());

        // While unpaid, neither button starts a screen or queues a download, and the latest dialog
        // is showing.
        d.findViewById(R.id.btnPlay).performClick();
        d.findViewById(R.id.btnDownload).performClick();
        assertNull(aberta(d));
        assertTrue(DownloadCenter.get(app).getAll().isEmpty());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        pagar();
        d.findViewById(R.id.btnPlay).performClick();
        Intent p = aberta(d);
        assertEquals(PlayerActivity.class.getName(), p.getComponent().getClassName());
        assertEquals("https://player.example/media/dragao.wav", p.getStringExtra("link"));
        // "103_-1_0" is film id 103 with season -1 and episode 0, the same key form DownloadsTest
        // uses for films.
        assertEquals("103_-1_0", p.getStringExtra("key"));
        // 125 000 ms of 600 000 is 2 min 5 s, so the reopened screen offers "Continuar de 02:05".
        ProgressStore.savePosition(app, "103_-1_0", 125_000, 600_000);
        d.findViewById(R.id.btnDownload).performClick();
        ate(() -> texto(d, R.id.btnDownload).equals("Baixado"));
        assertEquals("Baixado", texto(d, R.id.btnDownload));
        // A new instance with the same intent has to read the position and the finished download
        // back from the stores.
        MovieDetailsActivity de_novo = abrir(MovieDetailsActivity.class, d.getIntent());
        ate(() -> texto(de_novo, R.id.tvTitulo).length() > 0);
        assertEquals("Continuar de 02:05", texto(de_novo, R.id.btnPlay));
        assertEquals("Baixado", texto(de_novo, R.id.btnDownload));
    }

    @Test
    public void seriesShowsSeasonsEpisodesMarksAndResumesTheLastEpisode() throws Exception {
        pagar();
        Intent abrir = new Intent(app, SeriesDetailsActivity.class).putExtra("idtmdb", "201");
        SeriesDetailsActivity d = abrir(SeriesDetailsActivity.class, abrir);
        ate(() -> texto(d, R.id.tvTitulo).length() > 0);
        ViewGroup seasons = d.findViewById(R.id.seasons), eps = d.findViewById(R.id.episodes);
        // Stub series 201 has two seasons, and its first season lists two episodes as "number.
        // title · minutes".
        assertEquals(2, seasons.getChildCount());
        assertEquals(2, eps.getChildCount());
        assertTrue(textos(eps).contains("1. A Chegada · 45 min"));
        assertTrue(textos(eps).contains("2. O Porão · 47 min"));

        seasons.getChildAt(1).performClick();
        assertTrue(textos(eps).contains("1. Retorno · 62 min"));
        // The first child of the second episode row in season 2; a long press marks episode key
        // 201_2_2 watched and adds "✓" to its row.
        View fim = ((ViewGroup) eps.getChildAt(1)).getChildAt(0);
        fim.performLongClick();
        assertTrue(ProgressStore.isWatched(app, "201_2_2"));
        assertTrue(textos(d.findViewById(R.id.episodes)).contains("Fim · 50 min · ✓"));
        // The season button marks the remaining episode too, so the whole of season 2 counts as
        // watched.
        d.findViewById(R.id.btnSeasonWatched).performClick();
        assertTrue(ProgressStore.isWatched(app, "201_2_1") && ProgressStore.isSeasonWatched(app, "201", 2));

        ((ViewGroup) ((ViewGroup) d.findViewById(R.id.episodes)).getChildAt(0)).getChildAt(0).performClick();
        Intent p = aberta(d);
        assertEquals("https://player.example/media/sombras-2-1.wav", p.getStringExtra("link"));
        assertEquals("201_2_1", p.getStringExtra("key"));
        ((ViewGroup) ((ViewGroup) d.findViewById(R.id.episodes)).getChildAt(1)).getChildAt(1).performClick();
        ate(() -> textos(d.findViewById(R.id.episodes)).contains("Baixado"));
        assertTrue(textos(d.findViewById(R.id.episodes)).contains("Baixado"));
        assertEquals(2, DownloadCenter.get(app).find("201_2_2").numero);

        d.findViewById(R.id.btnFavorite).performClick();
        // The saved favourite records the series' season count, 2.
        assertEquals(2, FavoritesStore.getAll(app).get(0).optInt("temporadas"));

        SeriesDetailsActivity de_novo = abrir(SeriesDetailsActivity.class, abrir);
        ate(() -> texto(de_novo, R.id.tvTitulo).length() > 0);
        // The reopened screen resumes the last episode played, season 2 episode 1, and shows that
        // season's list, hence "Retorno".
        assertEquals("Continuar T2 E1", texto(de_novo, R.id.btnPlay));
        assertTrue(textos(de_novo.findViewById(R.id.episodes)).contains("Retorno"));
    }

    @Test
    public void aFailedLoadShowsTheErrorIgnoresFavouriteAndDownloadAndRetries() throws Exception {
        pagar();
        // The host is made unreachable before either screen loads, so both end on their error box.
        app.getSharedPreferences("server", 0).edit().putString("serv", "https://fora-do-ar.example").commit();
        MovieDetailsActivity f = abrir(MovieDetailsActivity.class, new Intent(app, MovieDetailsActivity.class)
                .putExtra("idtmdb", "103").putExtra("player_dub", "https://player.example/media/dragao.wav"));
        SeriesDetailsActivity d = abrir(SeriesDetailsActivity.class,
                new Intent(app, SeriesDetailsActivity.class).putExtra("idtmdb", "202"));
        ate(() -> f.findViewById(R.id.errorBox).isShown() && d.findViewById(R.id.errorBox).isShown());
        assertTrue(d.findViewById(R.id.errorBox).isShown());
        // Favourite and download clicks on failed screens must leave both stores empty.
        f.findViewById(R.id.btnFavorite).performClick();
        f.findViewById(R.id.btnDownload).performClick();
        d.findViewById(R.id.btnFavorite).performClick();
        assertTrue(FavoritesStore.getAll(app).isEmpty());
        assertTrue(DownloadCenter.get(app).getAll().isEmpty());
        // Only the series screen retries after the address is restored, and it loads title 202 as
        // "Turma do Bairro".
        app.getSharedPreferences("server", 0).edit().putString("serv", "https://catalog-mirror.example").commit();
        d.findViewById(R.id.btnRetry).performClick();
        ate(() -> texto(d, R.id.tvTitulo).length() > 0);
        assertEquals("Turma do Bairro", texto(d, R.id.tvTitulo));
    }
}
