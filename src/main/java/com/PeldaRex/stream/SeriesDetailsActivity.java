/*
 * Series details: loads the series and its episodes, shows the seasons to pick and each season's
 * episodes with runtime, watched mark and progress. A tap plays (behind the gate), a long press
 * toggles watched, "Baixar" downloads; the season control marks the whole season.
 */
package com.PeldaRex.stream;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class SeriesDetailsActivity extends AppCompatActivity implements DownloadCenter.Listener {

    private String idtmdb;
    private JSONObject serie;
    private final List<Episode> episodios = new ArrayList<>();
    private int temporada = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.details);
        idtmdb = getIntent().getStringExtra("idtmdb");
        findViewById(R.id.btnDownload).setVisibility(View.GONE);
        findViewById(R.id.btnPlay).setOnClickListener(v -> {
            int[] last = ProgressStore.getLast(this, idtmdb);
            for (Episode e : episodios) {
                if (last == null || (e.temporada == last[0] && e.numero == last[1])) { play(e); return; }
            }
        });
        findViewById(R.id.btnFavorite).setOnClickListener(v -> {
            if (serie == null) return;
            if (FavoritesStore.isFavorite(this, idtmdb, FavoritesStore.SERIE)) {
                FavoritesStore.remove(this, idtmdb, FavoritesStore.SERIE);
            } else {
                FavoritesStore.add(this, idtmdb, Http.str(serie, "titulo"), Http.str(serie, "capa"), Http.str(serie, "rating"),
                        Http.str(serie, "ano"), temporadas().size(), Http.str(serie, "audio"), FavoritesStore.SERIE);
            }
            show();
        });
        findViewById(R.id.btnSeasonWatched).setOnClickListener(v -> {
            boolean marcar = !ProgressStore.isSeasonWatched(this, idtmdb, temporada);
            List<String> keys = new ArrayList<>();
            for (Episode e : episodios) if (e.temporada == temporada) keys.add(e.key(idtmdb));
            ProgressStore.setSeasonWatched(this, idtmdb, temporada, marcar);
            ProgressStore.setWatchedAll(this, keys, marcar);
            show();
        });
        findViewById(R.id.btnRetry).setOnClickListener(v -> load());
        load();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (serie != null) show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        DownloadCenter.get(this).addListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        DownloadCenter.get(this).removeListener(this);
    }

    /** Sets each episode row's download label; show() builds the rows, so a download's progress redraws only these. */
    @Override
    public void onChanged() {
        LinearLayout lista = findViewById(R.id.episodes);
        DownloadCenter dc = DownloadCenter.get(this);
        for (int i = 0; i < lista.getChildCount(); i++) {
            TextView baixar = (TextView) ((LinearLayout) lista.getChildAt(i)).getChildAt(1);
            baixar.setText(dc.isDownloaded((String) baixar.getTag()) ? "Baixado" : "Baixar");
        }
    }

    private void load() {
        findViewById(R.id.errorBox).setVisibility(View.GONE);
        String url = Assinatura.dominio(this) + "/xtream/series/detalhes.php?idtmdb=" + idtmdb;
        new RequestNetwork(this).startRequestNetwork("GET", url, "", new RequestNetwork.RequestListener() {
            @Override
            public void onResponse(String tag, String response, HashMap<String, Object> headers) {
                try {
                    serie = new JSONObject(response);
                    JSONArray eps = serie.getJSONArray("episodios");
                    episodios.clear();
                    for (int i = 0; i < eps.length(); i++) episodios.add(Episode.fromJson(eps.getJSONObject(i)));
                } catch (Exception e) {
                    onErrorResponse(tag, e.getMessage());
                    return;
                }
                int[] last = ProgressStore.getLast(SeriesDetailsActivity.this, idtmdb);
                temporada = last != null ? last[0] : (temporadas().isEmpty() ? 1 : temporadas().first());
                ((TextView) findViewById(R.id.tvTitulo)).setText(Http.str(serie, "titulo"));
                ((TextView) findViewById(R.id.tvInfo)).setText(Http.str(serie, "ano") + " · ★ " + Http.str(serie, "rating"));
                ((TextView) findViewById(R.id.tvSinopse)).setText(Http.str(serie, "sinopse"));
                Glide.with(SeriesDetailsActivity.this).load(Http.str(serie, "capa")).placeholder(R.drawable.logo_x)
                        .into((ImageView) findViewById(R.id.imgCapa));
                ProgressStore.saveMeta(SeriesDetailsActivity.this, false, idtmdb, Http.str(serie, "titulo"),
                        Http.str(serie, "capa"), "", "");
                show();
            }

            @Override
            public void onErrorResponse(String tag, String message) {
                findViewById(R.id.errorBox).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tvError)).setText("Não foi possível carregar: " + message);
            }
        });
    }

    private TreeSet<Integer> temporadas() {
        TreeSet<Integer> set = new TreeSet<>();
        for (Episode e : episodios) set.add(e.temporada);
        return set;
    }

    private void show() {
        ((TextView) findViewById(R.id.btnFavorite)).setText(FavoritesStore.isFavorite(this, idtmdb, FavoritesStore.SERIE)
                ? "Remover dos favoritos" : "Favoritar");
        int[] last = ProgressStore.getLast(this, idtmdb);
        ((TextView) findViewById(R.id.btnPlay)).setText(last == null ? "Assistir" : "Continuar T" + last[0] + " E" + last[1]);
        TextView marcar = findViewById(R.id.btnSeasonWatched);
        marcar.setVisibility(View.VISIBLE);
        marcar.setText(ProgressStore.isSeasonWatched(this, idtmdb, temporada) ? "Desmarcar temporada" : "Marcar temporada como vista");
        LinearLayout seasons = findViewById(R.id.seasons);
        seasons.removeAllViews();
        for (int t : temporadas()) {
            TextView tv = row("Temporada " + t + (t == temporada ? " •" : ""));
            tv.setOnClickListener(v -> { temporada = t; show(); });
            seasons.addView(tv);
        }
        LinearLayout lista = findViewById(R.id.episodes);
        lista.removeAllViews();
        for (Episode e : episodios) {
            if (e.temporada != temporada) continue;
            String k = e.key(idtmdb);
            LinearLayout linha = new LinearLayout(this);
            TextView tv = row(e.numero + ". " + e.titulo + (e.runtime > 0 ? " · " + e.runtime + " min" : "")
                    + (ProgressStore.isWatched(this, k) ? " · ✓" : "")
                    + (ProgressStore.fraction(this, k) > 0 ? " · " + Math.round(ProgressStore.fraction(this, k) * 100) + "%" : ""));
            tv.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            tv.setOnClickListener(v -> play(e));
            tv.setOnLongClickListener(v -> {
                ProgressStore.setWatched(this, k, !ProgressStore.isWatched(this, k));
                show();
                return true;
            });
            TextView baixar = row("");
            baixar.setTag(k);
            baixar.setOnClickListener(v -> Anuncios.antesDoDownload(this, () -> download(e)));
            linha.addView(tv);
            linha.addView(baixar);
            lista.addView(linha);
        }
        onChanged();
    }

    private TextView row(String texto) {
        TextView tv = new TextView(this);
        tv.setText(texto);
        tv.setPadding(16, 16, 16, 16);
        return tv;
    }

    private void play(Episode e) {
        Anuncios.antesDoPlayer(this, () -> {
            ProgressStore.setLast(this, idtmdb, e.temporada, e.numero);
            startActivity(new Intent(this, PlayerActivity.class)
                    .putExtra("link", e.link())
                    .putExtra("key", e.key(idtmdb))
                    .putExtra("serie", Http.str(serie, "titulo"))
                    .putExtra("subtitle", "T" + e.temporada + "·E" + e.numero + " · " + e.titulo));
        });
    }

    private void download(Episode e) {
        DownloadItem it = new DownloadItem();
        it.id = e.key(idtmdb);
        it.idtmdb = idtmdb;
        it.serieTitulo = Http.str(serie, "titulo");
        it.serieCapa = Http.str(serie, "capa");
        it.titulo = e.titulo;
        it.url = e.link();
        it.temporada = e.temporada;
        it.numero = e.numero;
        DownloadCenter.get(this).enqueue(it);
    }
}
