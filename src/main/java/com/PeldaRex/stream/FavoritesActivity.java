/*
 * Shows saved favorites in a three-column grid with All/Movies/Series tabs, switched by tapping a
 * tab or flinging sideways. onResume reloads every favorite from FavoritesStore into `all`.
 * applyFilter copies the matching entries into `shown`, which is the list the adapter reads.
 * refreshHeader and styleTabs then recompute the tab counts, the selected indicator and the empty
 * message from both lists. Removing one item or clearing all writes to FavoritesStore first and
 * then updates both lists in place, so the screen matches the store without a reload.
 */
package com.PeldaRex.stream;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.sdsmdg.tastytoast.TastyToast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FavoritesActivity extends AppCompatActivity {

    /**
     * Looked up by reflection in open; if the lookup or the launch throws, a long Toast is shown
     * and no screen opens.
     */
    private static final String MOVIE_DETAILS_CLASS = "com.PeldaRex.stream.MovieDetailsActivity";

    /**
     * The filter values run 0 to 2 in tab order, so a fling can reach the neighbouring tab by
     * adding or subtracting one.
     */
    private static final int FILTER_ALL    = 0;
    private static final int FILTER_MOVIES = 1;
    private static final int FILTER_SERIES = 2;

    /** Grid de 3 colunas. */
    private static final int SPAN = 3;

    /**
     * Holds every favorite from the store, newest first. `shown` holds the subset for the current
     * tab and is the only list the adapter reads.
     */
    private final List<JSONObject> all   = new ArrayList<>();
    private final List<JSONObject> shown = new ArrayList<>();

    private FavAdapter adapter;
    private TextView tvEmpty;
    private View emptyBox;
    private View indAll, indMovies, indSeries;
    private TextView tabAll, tabMovies, tabSeries;
    private int filter = FILTER_ALL;
    private PopupWindow menu;
    /** Altura do thumb 2:3 para a largura de uma célula do grid (calculada uma vez). */
    private int posterH;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);

        int bg = getResources().getColor(R.color.wx_bg);
        getWindow().setStatusBarColor(bg);
        getWindow().setNavigationBarColor(bg);

        indAll    = findViewById(R.id.indAll);
        indMovies = findViewById(R.id.indMovies);
        indSeries = findViewById(R.id.indSeries);
        tabAll    = findViewById(R.id.tabAll);
        tabMovies = findViewById(R.id.tabMovies);
        tabSeries = findViewById(R.id.tabSeries);
        tvEmpty   = findViewById(R.id.tvEmpty);
        emptyBox  = findViewById(R.id.emptyBox);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnMore).setOnClickListener(this::showMenu);

        tabAll.setOnClickListener(v -> setFilter(FILTER_ALL));
        tabMovies.setOnClickListener(v -> setFilter(FILTER_MOVIES));
        tabSeries.setOnClickListener(v -> setFilter(FILTER_SERIES));

        // Each cell's width subtracts the grid padding and one gap. For example, 1080 px wide at
        // density 3 gives gridPad 48 and gap 24, so (1080-48)/3-24 = 320, and the poster height is
        // round(320*1.5) = 480.
        int gridPad = dp(16), gap = dp(8);
        int cellW = (getResources().getDisplayMetrics().widthPixels - gridPad) / SPAN - gap;
        posterH = Math.round(cellW * 1.5f);

        RecyclerView rv = findViewById(R.id.rvFavorites);
        rv.setLayoutManager(new GridLayoutManager(this, SPAN));
        adapter = new FavAdapter();
        rv.setAdapter(adapter);

        // Runs before any data is loaded, so the tabs first show plain labels with All selected.
        styleTabs();

        // Swipe horizontal entre Todos/Filmes/Series.
        GestureDetector gd = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // The first event can be null when the gesture began outside this detector's event
                // stream; such flings are ignored.
                if (e1 == null || e2 == null) return false;
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                // A fling counts only if it moves at least 80 dp sideways, is at least 1.5 times
                // as wide as it is tall, and moves faster than 800 pixels per second horizontally.
                // Anything else is left to normal grid scrolling.
                if (Math.abs(dx) < dp(80) || Math.abs(dx) < Math.abs(dy) * 1.5f
                        || Math.abs(vx) < 800) return false;
                // A left swipe (negative dx) goes to the next tab and a right swipe to the
                // previous. From Movies (1) a left swipe gives Series (2); from Series another
                // left swipe gives 3, which is out of range and skipped, though the fling is still
                // reported as handled.
                int next = dx < 0 ? filter + 1 : filter - 1;
                if (next >= FILTER_ALL && next <= FILTER_SERIES) setFilter(next);
                return true;
            }
        });
        rv.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override public boolean onInterceptTouchEvent(@NonNull RecyclerView r, @NonNull MotionEvent e) {
                gd.onTouchEvent(e); // observa o gesto sem consumir os toques do grid
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume, so additions or removals made on a details screen appear on
        // return.
        all.clear();
        all.addAll(FavoritesStore.getAll(this));
        applyFilter();
    }

    private void setFilter(int f) {
        filter = f;
        styleTabs();
        applyFilter();
    }

    /**
     * Anything whose tipo is not "Filme" (case ignored), including a missing tipo, counts as a
     * series.
     */
    private static boolean isMovie(JSONObject h) {
        return FavoritesStore.FILME.equalsIgnoreCase(h.optString("tipo"));
    }

    private void applyFilter() {
        shown.clear();
        for (JSONObject h : all) {
            // On the Movies tab the test is true==isMovie, and on Series it is false==isMovie, so
            // one comparison serves both tabs.
            if (filter == FILTER_ALL
                    || (filter == FILTER_MOVIES) == isMovie(h)) shown.add(h);
        }
        adapter.notifyDataSetChanged();
        refreshHeader();
    }

    private void refreshHeader() {
        int total = all.size();
        // Runs again here because the counts in the tab labels change after removals.
        styleTabs(); // atualiza contadores das abas
        boolean empty = shown.isEmpty();
        emptyBox.setVisibility(empty ? View.VISIBLE : View.GONE);
        if (empty) {
            // An empty tab while other favorites exist gets a per-type message. Under All, `shown`
            // is empty only when the total is zero, so the first message applies there.
            tvEmpty.setText(total == 0 ? "Nao salvou nada nos Favoritos!😴"
                    : filter == FILTER_MOVIES ? "Nenhum filme nos favoritos."
                    : "Nenhuma série nos favoritos.");
        }
    }

    /** Rótulo + contador por aba + indicador embaixo da aba selecionada. */
    private void styleTabs() {
        int filmes = 0, series = 0;
        for (JSONObject h : all) {
            if (isMovie(h)) filmes++; else series++;
        }
        // With no favorites at all, the labels drop their counts.
        boolean empty = all.isEmpty();
        tabAll.setText(empty ? "TODOS" : "TODOS (" + all.size() + ")");
        tabMovies.setText(empty ? "FILMES" : "FILMES (" + filmes + ")");
        tabSeries.setText(empty ? "SÉRIES" : "SÉRIES (" + series + ")");
        styleTab(tabAll, filter == FILTER_ALL);
        styleTab(tabMovies, filter == FILTER_MOVIES);
        styleTab(tabSeries, filter == FILTER_SERIES);
    }

    private void styleTab(TextView tab, boolean selected) {
        tab.setTextColor(selected ? 0xFFFFFFFF
                : getResources().getColor(R.color.wx_text_dim));
        // Picks the indicator by comparing this TextView's identity with the three tab fields.
        View ind = tab == tabAll ? indAll : tab == tabMovies ? indMovies : indSeries;
        ind.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
    }

    /** Abre a tela do filme/serie pelo idtmdb salvo. */
    private void open(JSONObject h) {
        String idtmdb = h.optString("idtmdb");
        // An entry without an idtmdb cannot be opened, so the tap does nothing.
        if (idtmdb.isEmpty()) return;

        if (!isMovie(h)) {
            Intent i = new Intent(this, SeriesDetailsActivity.class);
            i.putExtra("idtmdb", idtmdb);
            startActivity(i);
        } else {
            // Filmes: tela de detalhes + player dos favoritos (audio/dub/leg).
            try {
                // Movie extras carry the saved player and audio fields; optString turns a missing
                // field into an empty string.
                Intent intent = new Intent(this,
                        Class.forName(MOVIE_DETAILS_CLASS));
                intent.putExtra("idtmdb", idtmdb);
                intent.putExtra("player_dub", h.optString("player_dub"));
                intent.putExtra("player_leg", h.optString("player_leg"));
                intent.putExtra("audio", h.optString("audio"));
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(this,
                        "Configure MOVIE_DETAILS_CLASS na FavoritesActivity",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    private void remove(JSONObject h) {
        FavoritesStore.remove(this, h.optString("idtmdb"), h.optString("tipo"));
        // The index is taken before removal, because the item can no longer be found in `shown`
        // afterwards. An item outside the current tab gives -1, which skips the removal animation.
        int shownIdx = shown.indexOf(h);
        all.remove(h);
        shown.remove(h);
        if (shownIdx >= 0) adapter.notifyItemRemoved(shownIdx);
        refreshHeader();
        TastyToast.makeText(getApplicationContext(), "Removido dos Favoritos!", TastyToast.LENGTH_LONG, TastyToast.SUCCESS);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismissed when the screen stops, so the popup does not outlive the visible activity.
        if (menu != null) menu.dismiss();
    }

    /** Menu "mais", só com "Apagar todos". */
    private void showMenu(View anchor) {
        // No menu opens when there is nothing to delete.
        if (all.isEmpty()) return;
        View body = LayoutInflater.from(this).inflate(R.layout.wx_popup_menu, null);
        // The focusable flag lets a tap outside the popup dismiss it.
        menu = new PopupWindow(body, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, true);
        menu.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        menu.setElevation(16f);
        body.findViewById(R.id.menuDeleteAll).setOnClickListener(v -> {
            menu.dismiss();
            confirmDeleteAll();
        });
        menu.showAsDropDown(anchor, 0, 0, Gravity.END);
    }

    private void confirmDeleteAll() {
        new AlertDialog.Builder(this, R.style.WxDialog)
                .setTitle("Apagar todos os favoritos?")
                .setMessage("Todos os filmes e séries serão removidos dos Favoritos.")
                .setPositiveButton("Apagar todos", (d, w) -> {
                    // The store is cleared before both in-memory lists, so a later onResume reload
                    // finds the same empty state.
                    FavoritesStore.clear(this);
                    all.clear();
                    shown.clear();
                    adapter.notifyDataSetChanged();
                    refreshHeader();
                    TastyToast.makeText(getApplicationContext(), "Favoritos Apagados!", TastyToast.LENGTH_LONG, TastyToast.SUCCESS);
                })
                .setNegativeButton("Voltar", null)
                .show();
    }

    /**
     * Binds each entry of `shown` to a card with a poster, title, type label, optional rating
     * badge and a year/seasons line. Taps on the card go to open, and taps on the remove button go
     * to remove.
     */
    private class FavAdapter extends RecyclerView.Adapter<FavAdapter.VH> {
        @NonNull @Override
        public VH onCreateViewHolder(@NonNull ViewGroup p, int vt) {
            return new VH(LayoutInflater.from(p.getContext())
                    .inflate(R.layout.item_wx_favorite, p, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VH h, int pos) {
            JSONObject it = shown.get(pos);
            boolean movie = isMovie(it);

            // poster 2:3 calculado para a largura da célula
            ViewGroup.LayoutParams lp = h.posterBox.getLayoutParams();
            // Every bound card gets the height computed once in onCreate, which keeps a 2:3 poster
            // for the grid's cell width.
            lp.height = posterH;
            h.posterBox.setLayoutParams(lp);

            Glide.with(h.img).load(it.optString("capa")).centerCrop().into(h.img);
            h.title.setText(it.optString("titulo"));
            h.tipo.setText(movie ? "FILME" : "SÉRIE");

            // badge só quando o rating existe
            String rating = it.optString("rating");
            // The badge is hidden when the rating is empty; optString also returns empty for a
            // missing key.
            h.llRating.setVisibility(rating.isEmpty() ? View.GONE : View.VISIBLE);
            h.rating.setText(rating);

            String ano = it.optString("ano");
            int temporadas = it.optInt("temporadas", 0);
            String info = ano;
            // For a series with seasons, ano "2019" and temporadas 3 show as "2019 • 3 Temp", or
            // as "3 Temp" when the year is empty. Movies, and series with zero seasons, show only
            // the year.
            if (!movie && temporadas > 0) {
                info = (ano.isEmpty() ? "" : ano + " • ") + temporadas + " Temp";
            }
            h.info.setText(info);

            // The listeners capture the bound entry rather than the position, so they act on the
            // right item even after other rows shift.
            h.itemView.setOnClickListener(v -> open(it));
            h.btnRemove.setOnClickListener(v -> remove(it));
        }

        @Override public int getItemCount() { return shown.size(); }

        class VH extends RecyclerView.ViewHolder {
            FrameLayout posterBox;
            ImageView img, btnRemove;
            View llRating;
            TextView rating, tipo, title, info;
            VH(View v) {
                super(v);
                posterBox = v.findViewById(R.id.posterBox);
                img       = v.findViewById(R.id.imgFav);
                btnRemove = v.findViewById(R.id.btnRemoveFav);
                llRating  = v.findViewById(R.id.llFavRating);
                rating    = v.findViewById(R.id.tvFavRating);
                tipo      = v.findViewById(R.id.tvFavTipo);
                title     = v.findViewById(R.id.tvFavTitle);
                info      = v.findViewById(R.id.tvFavInfo);
            }
        }
    }

    /**
     * Converts dp to pixels using the screen density, rounded; for example, 16 dp at density 2.75
     * gives 44.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
