/*
 * Home screen opened by the splash. The start tab shows the continue-watching row and the cached
 * feeds "ep", "altafilme" and "seriealta"; the other tabs host the four browse fragments. The
 * header opens search, favourites and downloads, and back asks before leaving.
 */
package com.PeldaRex.stream;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HomeActivity extends AppCompatActivity {

    private AtualizacaoPlay atualizacao;
    private View homeStart;
    private RecyclerView rvContinue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        homeStart = findViewById(R.id.homeStart);
        rvContinue = findViewById(R.id.rvContinue);
        SharedPreferences cached = getSharedPreferences("cached", Activity.MODE_PRIVATE);
        fill(R.id.rvEpisodes, cached.getString("ep", ""), false);
        fill(R.id.rvTopFilms, cached.getString("altafilme", ""), true);
        fill(R.id.rvTopSeries, cached.getString("seriealta", ""), false);

        findViewById(R.id.btnSearch).setOnClickListener(v -> startActivity(new Intent(this, SearchActivity.class)));
        findViewById(R.id.btnFavorites).setOnClickListener(v -> startActivity(new Intent(this, FavoritesActivity.class)));
        findViewById(R.id.btnDownloads).setOnClickListener(v -> startActivity(new Intent(this, DownloadsActivity.class)));
        findViewById(R.id.btnClearProgress).setOnClickListener(v -> {
            ProgressStore.clearAllProgress(this);
            showContinue();
        });
        findViewById(R.id.tabInicio).setOnClickListener(v -> tab(null));
        findViewById(R.id.tabSeries).setOnClickListener(v -> tab(new ExplorarFragmentActivity()));
        findViewById(R.id.tabFilmes).setOnClickListener(v -> tab(new CanaisFragmentActivity()));
        findViewById(R.id.tabCanais).setOnClickListener(v -> tab(new FavoritosFragmentActivity()));
        findViewById(R.id.tabJogos).setOnClickListener(v -> tab(new DownloadsFragmentActivity()));

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                SairDialog.mostrar(HomeActivity.this);
            }
        });
        atualizacao = new AtualizacaoPlay(this);
        atualizacao.verificar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        showContinue();
        atualizacao.onResume();
        AppOpenAdManager.carregarEExibir(this);
    }

    @Override
    protected void onDestroy() {
        atualizacao.onDestroy();
        super.onDestroy();
    }

    /** null shows the start tab; a fragment replaces it. */
    private void tab(Fragment fragment) {
        Fragment atual = getSupportFragmentManager().findFragmentById(R.id.homeFragment);
        if (fragment == null) {
            if (atual != null) getSupportFragmentManager().beginTransaction().remove(atual).commit();
            homeStart.setVisibility(View.VISIBLE);
        } else {
            homeStart.setVisibility(View.GONE);
            getSupportFragmentManager().beginTransaction().replace(R.id.homeFragment, fragment).commit();
        }
    }

    private void fill(int id, String json, boolean filmes) {
        if (json.isEmpty()) return;
        ArrayList<HashMap<String, Object>> rows = new Gson().fromJson(json,
                new TypeToken<ArrayList<HashMap<String, Object>>>(){}.getType());
        List<String[]> cards = new ArrayList<>();
        for (HashMap<String, Object> r : rows) {
            cards.add(new String[]{String.valueOf(r.get("idtmdb")).replace(".0", ""), text(r, "titulo"),
                    text(r, "capa"), filmes ? "F" : "S", text(r, "player_dub"), text(r, "player_leg"), text(r, "audio")});
        }
        RecyclerView rv = findViewById(id);
        rv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rv.setAdapter(new Cards(cards));
    }

    private static String text(HashMap<String, Object> r, String key) {
        Object v = r.get(key);
        return v == null ? "" : v.toString();
    }

    private void showContinue() {
        List<String[]> cards = new ArrayList<>();
        for (ProgressStore.Entry e : ProgressStore.continueList(this, 20)) {
            ProgressStore.Meta m = ProgressStore.getMeta(this, e.filme, e.idtmdb);
            if (m == null) m = new ProgressStore.Meta();
            cards.add(new String[]{e.idtmdb, m.titulo, m.imagem, e.filme ? "F" : "S", m.dub, m.leg, "",
                    ProgressStore.format(e.pos)});
        }
        rvContinue.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rvContinue.setAdapter(new Cards(cards));
    }

    private void open(String[] c) {
        boolean filme = c[3].equals("F");
        Intent i = new Intent(this, filme ? MovieDetailsActivity.class : SeriesDetailsActivity.class);
        i.putExtra("idtmdb", c[0]);
        if (filme) {
            i.putExtra("player_dub", c[4]);
            i.putExtra("player_leg", c[5]);
            i.putExtra("audio", c[6]);
        }
        startActivity(i);
    }

    /** Cards of {idtmdb, titulo, capa, F|S, player_dub, player_leg, audio[, position]}. */
    private class Cards extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<String[]> data;

        Cards(List<String[]> data) { this.data = data; }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(R.layout.capa_grid, parent, false)) {};
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            String[] c = data.get(position);
            View v = holder.itemView;
            ((TextView) v.findViewById(R.id.textview1)).setText(c[1]);
            ((TextView) v.findViewById(R.id.textview2)).setText(c.length > 7 ? "Continuar de " + c[7] : (c[3].equals("F") ? "Filme" : "Série"));
            Glide.with(HomeActivity.this).load(c[2]).placeholder(R.drawable.logo_x).into((ImageView) v.findViewById(R.id.capa));
            v.setOnClickListener(x -> open(c));
            if (c.length > 7) {
                v.setOnLongClickListener(x -> {
                    ProgressStore.removeTitle(HomeActivity.this, c[3].equals("F"), c[0]);
                    showContinue();
                    return true;
                });
            }
        }

        @Override
        public int getItemCount() { return data.size(); }
    }
}
