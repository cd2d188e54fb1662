/*
 * Film details: loads the film from the catalogue and offers play/resume and download (both
 * behind the subscription gate) and the favourite toggle. The progress key is idtmdb_-1_0.
 */
package com.PeldaRex.stream;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.util.HashMap;

import org.json.JSONObject;

public class MovieDetailsActivity extends AppCompatActivity implements DownloadCenter.Listener {

    private String idtmdb, dub, leg, audio, key;
    private JSONObject filme;
    private TextView btnPlay, btnDownload, btnFavorite;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.details);
        idtmdb = getIntent().getStringExtra("idtmdb");
        dub = getIntent().getStringExtra("player_dub");
        leg = getIntent().getStringExtra("player_leg");
        audio = getIntent().getStringExtra("audio");
        key = idtmdb + "_-1_0";
        btnPlay = findViewById(R.id.btnPlay);
        btnDownload = findViewById(R.id.btnDownload);
        btnFavorite = findViewById(R.id.btnFavorite);
        btnPlay.setOnClickListener(v -> Anuncios.antesDoPlayer(this, this::play));
        btnDownload.setOnClickListener(v -> { if (filme != null) Anuncios.antesDoDownload(this, this::download); });
        btnFavorite.setOnClickListener(v -> {
            if (filme == null) return;
            if (FavoritesStore.isFavorite(this, idtmdb, FavoritesStore.FILME)) {
                FavoritesStore.remove(this, idtmdb, FavoritesStore.FILME);
            } else {
                FavoritesStore.add(this, idtmdb, Http.str(filme, "titulo"), Http.str(filme, "capa"),
                        Http.str(filme, "rating"), Http.str(filme, "ano"), 0, audio, FavoritesStore.FILME, dub, leg);
            }
            refresh();
        });
        findViewById(R.id.btnRetry).setOnClickListener(v -> load());
        load();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (filme != null) refresh();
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

    @Override
    public void onChanged() {
        if (filme != null) refresh();
    }

    private void load() {
        findViewById(R.id.errorBox).setVisibility(View.GONE);
        String url = Assinatura.dominio(this) + "/xtream/filmes/detalhes.php?idtmdb=" + idtmdb;
        new RequestNetwork(this).startRequestNetwork("GET", url, "", new RequestNetwork.RequestListener() {
            @Override
            public void onResponse(String tag, String response, HashMap<String, Object> headers) {
                try {
                    filme = new JSONObject(response);
                } catch (Exception e) {
                    onErrorResponse(tag, e.getMessage());
                    return;
                }
                if (dub == null || dub.isEmpty()) dub = Http.str(filme, "player_dub");
                if (leg == null || leg.isEmpty()) leg = Http.str(filme, "player_leg");
                ((TextView) findViewById(R.id.tvTitulo)).setText(Http.str(filme, "titulo"));
                ((TextView) findViewById(R.id.tvInfo)).setText(Http.str(filme, "ano") + " · ★ " + Http.str(filme, "rating")
                        + (audio == null || audio.isEmpty() ? "" : " · " + audio));
                ((TextView) findViewById(R.id.tvSinopse)).setText(Http.str(filme, "sinopse"));
                Glide.with(MovieDetailsActivity.this).load(Http.str(filme, "capa")).placeholder(R.drawable.logo_x)
                        .into((ImageView) findViewById(R.id.imgCapa));
                ProgressStore.saveMeta(MovieDetailsActivity.this, true, idtmdb, Http.str(filme, "titulo"),
                        Http.str(filme, "capa"), dub, leg);
                refresh();
            }

            @Override
            public void onErrorResponse(String tag, String message) {
                findViewById(R.id.errorBox).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tvError)).setText("Não foi possível carregar: " + message);
            }
        });
    }

    private void refresh() {
        btnPlay.setText(ProgressStore.inProgress(this, key)
                ? "Continuar de " + ProgressStore.format(ProgressStore.getPosition(this, key)) : "Assistir");
        btnDownload.setText(DownloadCenter.get(this).isDownloaded(key) ? "Baixado" : "Baixar");
        btnFavorite.setText(FavoritesStore.isFavorite(this, idtmdb, FavoritesStore.FILME) ? "Remover dos favoritos" : "Favoritar");
    }

    private void play() {
        startActivity(new Intent(this, PlayerActivity.class)
                .putExtra("link", dub == null || dub.isEmpty() ? leg : dub)
                .putExtra("key", key)
                .putExtra("serie", Http.str(filme, "titulo")));
    }

    private void download() {
        DownloadItem it = new DownloadItem();
        it.id = key;
        it.idtmdb = idtmdb;
        it.serieTitulo = Http.str(filme, "titulo");
        it.serieCapa = Http.str(filme, "capa");
        it.titulo = it.serieTitulo;
        it.url = dub == null || dub.isEmpty() ? leg : dub;
        it.temporada = -1;
        DownloadCenter.get(this).enqueue(it);
    }

}
