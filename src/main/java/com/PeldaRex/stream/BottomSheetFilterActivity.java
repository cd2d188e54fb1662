/*
 * Filter screen of the browse tabs: takes tipo ("Filmes" or "Series"), lists the titles of a
 * category from the catalogue endpoints the fragments use, keeps those matching year and audio,
 * and opens a title's details.
 */
package com.PeldaRex.stream;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class BottomSheetFilterActivity extends AppCompatActivity {

    private boolean filmes;
    private EditText etCategoria, etAno, etAudio;
    private RecyclerView rv;
    private TextView tvVazio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filtro);
        filmes = "Filmes".equals(getIntent().getStringExtra("tipo"));
        ((TextView) findViewById(R.id.tvTipo)).setText("Filtrar " + (filmes ? "filmes" : "séries"));
        etCategoria = findViewById(R.id.etCategoria);
        etAno = findViewById(R.id.etAno);
        etAudio = findViewById(R.id.etAudio);
        tvVazio = findViewById(R.id.tvVazio);
        rv = findViewById(R.id.rvFiltro);
        rv.setLayoutManager(new GridLayoutManager(this, 3));
        findViewById(R.id.btnAplicar).setOnClickListener(v -> buscar());
    }

    private void buscar() {
        String categoria = etCategoria.getText().toString().trim().toLowerCase(Locale.ROOT).replace(" ", "%20");
        String base = Assinatura.dominio(this) + (filmes ? "/xtream/filmes/" : "/xtream/series/");
        String url = categoria.isEmpty() ? base + "listar?limite=100"
                : base + (filmes ? "list_categoria.php" : "categorias.php") + "?categoria=" + categoria + "&limite=100";
        new RequestNetwork(this).startRequestNetwork("GET", url, "", new RequestNetwork.RequestListener() {
            @Override
            public void onResponse(String tag, String response, HashMap<String, Object> headers) {
                ArrayList<HashMap<String, Object>> todos = new Gson().fromJson(Http.semNulos(response),
                        new TypeToken<ArrayList<HashMap<String, Object>>>(){}.getType());
                List<HashMap<String, Object>> lista = new ArrayList<>();
                String ano = etAno.getText().toString().trim();
                String audio = etAudio.getText().toString().trim().toLowerCase(Locale.ROOT);
                for (HashMap<String, Object> m : todos) {
                    if (!ano.isEmpty() && !String.valueOf(m.get("ano")).replace(".0", "").equals(ano)) continue;
                    if (!audio.isEmpty() && !String.valueOf(m.get("audio")).toLowerCase(Locale.ROOT).contains(audio)) continue;
                    lista.add(m);
                }
                tvVazio.setText("Nenhum título encontrado");
                tvVazio.setVisibility(lista.isEmpty() ? View.VISIBLE : View.GONE);
                rv.setAdapter(new Grade(lista));
            }

            @Override
            public void onErrorResponse(String tag, String message) {
                tvVazio.setText("Falha ao carregar (" + message + ")");
                tvVazio.setVisibility(View.VISIBLE);
                rv.setAdapter(new Grade(new ArrayList<>()));
            }
        });
    }

    private class Grade extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<HashMap<String, Object>> data;

        Grade(List<HashMap<String, Object>> data) { this.data = data; }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(R.layout.capa_grid, parent, false)) {};
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            HashMap<String, Object> m = data.get(position);
            View v = holder.itemView;
            ((TextView) v.findViewById(R.id.textview1)).setText(String.valueOf(m.get("titulo")));
            ((TextView) v.findViewById(R.id.textview2)).setText(String.valueOf(m.get("ano")).replace(".0", ""));
            ((TextView) v.findViewById(R.id.rating)).setText(String.valueOf(m.get("rating")));
            ((TextView) v.findViewById(R.id.audi)).setText(String.valueOf(m.get("audio")));
            Glide.with(BottomSheetFilterActivity.this).load(String.valueOf(m.get("capa"))).placeholder(R.drawable.logo_x)
                    .into((ImageView) v.findViewById(R.id.capa));
            v.setOnClickListener(x -> {
                Intent i = new Intent(BottomSheetFilterActivity.this, filmes ? MovieDetailsActivity.class : SeriesDetailsActivity.class);
                i.putExtra("idtmdb", String.valueOf(m.get("idtmdb")).replace(".0", ""));
                if (filmes) {
                    i.putExtra("player_dub", String.valueOf(m.get("player_dub")));
                    i.putExtra("player_leg", String.valueOf(m.get("player_leg")));
                    i.putExtra("audio", String.valueOf(m.get("audio")));
                }
                startActivity(i);
            });
        }

        @Override
        public int getItemCount() { return data.size(); }
    }
}
