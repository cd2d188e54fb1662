/*
 * Runs a search screen that sends the typed text to a server search endpoint, reads back a JSON
 * array and shows the results in a grid split into all, movies and series tabs. Typing (after a
 * debounce), the keyboard search action, history taps and error-box taps all go through
 * startSearch, which bumps requestId and cancels any open connection so only the newest reply is
 * applied on the main thread. Fetched items land in `all`, and applyFilter copies the subset for
 * the current tab into `shown`, which the adapter reads, then refreshes tab counts and the idle,
 * loading, results or error views. The last three queries are kept as a JSON array in preferences
 * and shown only while idle, and tapping a result opens a movie or series details screen chosen by
 * the item's "tipo" field.
 */
package com.PeldaRex.stream;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity extends AppCompatActivity {

    // ============================================================
    // AJUSTE AQUI O NOME COMPLETO DA SUA ACTIVITY DE DETALHES DE FILME
    // Se deixar vazio, o app avisa que precisa configurar.
    // ============================================================
    private static final String MOVIE_DETAILS_CLASS = "com.PeldaRex.stream.MovieDetailsActivity";

    /**
     * Preferences file and key holding the server address that buildUrl reads; when it is empty,
     * every search ends in the error state.
     */
    private static final String PREFS_NAME = "server";
    private static final String PREFS_KEY  = "serv";

    private static final String SEARCH_PATH = "/xtream/pesquisar.php";
    /**
     * LIMIT is sent as the "limite" query parameter; SPAN sets the grid column count, the first
     * and last row spacing, and the poster width used to size posters.
     */
    private static final int LIMIT = 60;
    private static final int SPAN = 3;
    /**
     * Typing waits DEBOUNCE_MS with no further edits before searching, while trimmed text shorter
     * than MIN_CHARS skips the wait and resets the screen to idle at once.
     */
    private static final int DEBOUNCE_MS = 450;
    private static final int MIN_CHARS = 2;

    private static final String HIST_PREFS = "search_history";
    private static final String HIST_KEY = "items";
    /**
     * HIST_MAX caps both the entries written and the entries read back.
     */
    private static final int HIST_MAX = 3;

    // filtros
    private static final int FILTER_ALL = 0;
    /**
     * Filter values run 0 to 2 in tab order, so the fling handler can step to a neighbouring tab
     * with plus or minus one.
     */
    private static final int FILTER_MOVIES = 1;
    private static final int FILTER_SERIES = 2;

    // estados da área de conteúdo
    private static final int ST_IDLE = 0;
    /**
     * ST_IDLE shows history, ST_LOADING shows the spinner only while nothing is listed, and
     * ST_RESULTS or ST_ERROR with an empty list show the empty box.
     */
    private static final int ST_LOADING = 1;
    private static final int ST_RESULTS = 2;
    private static final int ST_ERROR = 3;

    /**
     * Shown when a search succeeds but the current tab has no items.
     */
    private static final String MSG_EMPTY = "Nenhum dados Encontrado!😴";

    private EditText etSearch;
    private ImageView btnClear;
    private View progress;
    private LinearLayout historyBox;
    private View emptyBox;
    private TextView tvEmpty;

    private TextView tabAll, tabMovies, tabSeries;
    private View indAll, indMovies, indSeries;

    private ResultAdapter adapter;
    /**
     * `all` holds every item from the last successful reply and `shown` is the filtered list bound
     * to the adapter; both are changed only on the main thread.
     */
    private final List<JSONObject> all = new ArrayList<>();
    private final List<JSONObject> shown = new ArrayList<>();

    /**
     * Poster height in pixels, computed once in onCreate from the screen width and applied to
     * every bound tile.
     */
    private int posterH;
    private int filter = FILTER_ALL;
    private int state = ST_IDLE;
    /**
     * errorMsg feeds the error text in refreshState; lastQuery is the last query sent and is added
     * to history when a result is opened.
     */
    private String errorMsg = "";
    private String lastQuery = "";

    /**
     * The main-looper handler carries the debounce; the single-thread executor runs fetches one
     * after another.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * The live connection is guarded by connLock so the main thread can disconnect it while the
     * worker thread is reading.
     */
    private HttpURLConnection currentConn;
    private final Object connLock = new Object();
    /**
     * Incremented for each search and on destroy; each reply compares its captured id with this
     * value and is dropped if they differ.
     */
    private int requestId = 0;

    /**
     * Reads the field text when it runs, not when it was posted, so the search uses the latest
     * text.
     */
    private final Runnable debounce = () -> startSearch(etSearch.getText().toString());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        int bg = getResources().getColor(R.color.wx_bg);
        getWindow().setStatusBarColor(bg);
        getWindow().setNavigationBarColor(bg);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        etSearch   = findViewById(R.id.etSearch);
        btnClear   = findViewById(R.id.btnClear);
        progress   = findViewById(R.id.progress);
        historyBox = findViewById(R.id.historyBox);
        emptyBox   = findViewById(R.id.emptyBox);
        tvEmpty    = findViewById(R.id.tvEmpty);
        indAll     = findViewById(R.id.indAll);
        indMovies  = findViewById(R.id.indMovies);
        indSeries  = findViewById(R.id.indSeries);
        tabAll     = findViewById(R.id.tabAll);
        tabMovies  = findViewById(R.id.tabMovies);
        tabSeries  = findViewById(R.id.tabSeries);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        // Setting empty text fires the text watcher, which calls startSearch with a short query
        // and returns the screen to idle with history.
        btnClear.setOnClickListener(v -> {
            etSearch.setText("");
            etSearch.requestFocus();
            showKeyboard();
        });

        tabAll.setOnClickListener(v -> setFilter(FILTER_ALL));
        tabMovies.setOnClickListener(v -> setFilter(FILTER_MOVIES));
        tabSeries.setOnClickListener(v -> setFilter(FILTER_SERIES));

        // Taps on the empty box only retry when it is showing an error, not when a search found
        // nothing.
        emptyBox.setOnClickListener(v -> {
            if (state == ST_ERROR) startSearch(etSearch.getText().toString());
        });

        // Example at 1080 px wide and density 3: sidePad 48, tileW (1080-48)/3 = 344, posterH
        // round((344-24)*1.5) = 480, giving a 2:3 poster.
        int sidePad = dp(16);
        int tileW = (getResources().getDisplayMetrics().widthPixels - sidePad) / SPAN;
        posterH = Math.round((tileW - dp(8)) * 1.5f);

        RecyclerView rv = findViewById(R.id.rvResults);
        rv.setLayoutManager(new GridLayoutManager(this, SPAN));
        adapter = new ResultAdapter();
        rv.setAdapter(adapter);
        rv.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect o, @NonNull View v, @NonNull RecyclerView parent, @NonNull RecyclerView.State s) {
                // The first row gets top spacing and the last row bottom spacing; with 7 items rem
                // is 1, so only position 6 is treated as the last row, and with 6 items rem is 0,
                // so positions 3 to 5 are.
                int pos = parent.getChildAdapterPosition(v);
                if (pos == RecyclerView.NO_POSITION) return;
                int total = s.getItemCount();
                int rem = total % SPAN;
                int lastRowCount = rem == 0 ? SPAN : rem;
                if (pos < SPAN) o.top = dp(10);
                if (pos >= total - lastRowCount) o.bottom = dp(24);
            }
        });
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView rv, int newState) {
                // Starting a drag hides the keyboard so it does not cover the results.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) hideKeyboard();
            }
        });

        GestureDetector gd = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
                // The first event can be null when the gesture began outside the detector's view
                // of the stream.
                if (e1 == null || e2 == null) return false;
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                // A tab switch needs at least 80 dp of horizontal travel, a horizontal distance at
                // least 1.5 times the vertical one, and a horizontal speed of 800 px/s or more; a
                // left swipe (dx < 0) moves to the next tab.
                if (Math.abs(dx) < dp(80) || Math.abs(dx) < Math.abs(dy) * 1.5f
                        || Math.abs(vX) < 800) return false;
                int next = filter + (dx < 0 ? 1 : -1);
                // Out-of-range steps past the first or last tab are ignored, but the fling still
                // reports as handled.
                if (next >= FILTER_ALL && next <= FILTER_SERIES) setFilter(next);
                return true;
            }
        });
        rv.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                // Every event is fed to the detector, but returning false leaves scrolling and
                // item clicks to the RecyclerView.
                gd.onTouchEvent(e);
                return false;
            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                ((View) btnClear.getParent()).setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
                handler.removeCallbacks(debounce);
                String q = s.toString().trim();
                // Short text searches at once instead of debouncing; startSearch then clears
                // results, and its requestId bump drops any reply still in flight.
                if (q.length() < MIN_CHARS) {
                    startSearch(s.toString());
                } else {
                    handler.postDelayed(debounce, DEBOUNCE_MS);
                }
            }
        });

        // The keyboard search action skips the debounce, searches immediately and records the
        // query in history.
        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                handler.removeCallbacks(debounce);
                String q = etSearch.getText().toString();
                startSearch(q);
                addHistory(q);
                hideKeyboard();
                return true;
            }
            return false;
        });

        styleTabs();
        refreshState();

        // A "q" extra pre-fills the field; setText fires the watcher, which schedules a debounced
        // search for it.
        String initial = getIntent().getStringExtra("q");
        if (initial != null && !initial.trim().isEmpty()) {
            etSearch.setText(initial);
            etSearch.setSelection(etSearch.getText().length());
        }
        etSearch.requestFocus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending debounces are removed, requestId is bumped so any reply already posted is
        // ignored, the connection is closed and the worker thread is interrupted.
        handler.removeCallbacksAndMessages(null);
        requestId++;
        cancelCurrent();
        executor.shutdownNow();
    }

    // ================= busca / consumo XTREAM =================

    private void startSearch(String raw) {
        String query = raw.trim();
        // The captured id identifies this request; cancelling the previous connection makes its
        // fetch fail, and the id check then drops that failure.
        final int rid = ++requestId;
        cancelCurrent();

        // A query that is too short clears results and goes idle; applyFilter then empties the
        // grid and refreshState shows history.
        if (query.length() < MIN_CHARS) {
            all.clear();
            state = ST_IDLE;
            applyFilter();
            return;
        }
        // Results from the previous search stay visible while loading; the spinner shows only when
        // the grid is empty.
        lastQuery = query;
        state = ST_LOADING;
        refreshState();

        executor.execute(() -> {
            try {
                List<JSONObject> res = fetch(query);
                // Results are applied on the main thread only if no newer search started and the
                // activity is not finishing.
                runOnUiThread(() -> {
                    if (rid != requestId || isFinishing()) return;
                    all.clear();
                    all.addAll(res);
                    state = ST_RESULTS;
                    applyFilter();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (rid != requestId || isFinishing()) return;
                    all.clear();
                    // An exception without a message leaves errorMsg empty, so the error text has
                    // no parenthesised detail.
                    errorMsg = e.getMessage() != null ? e.getMessage() : "";
                    state = ST_ERROR;
                    applyFilter();
                });
            }
        });
    }

    private void cancelCurrent() {
        synchronized (connLock) {
            // This may run before fetch has registered its connection; in that case nothing is
            // disconnected, but the id check still discards the old reply.
            if (currentConn != null) currentConn.disconnect();
            currentConn = null;
        }
    }

    /** Monta a URL do proxy a partir do servidor salvo no SharedPreferences. */
    private String buildUrl(String query) throws IOException {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String raw = sp.getString(PREFS_KEY, "");
        if (raw == null) raw = "";
        raw = raw.trim();
        if (raw.isEmpty()) {
            throw new IOException("Servidor não configurado");
        }
        String base = raw;
        if (!base.startsWith("http://") && !base.startsWith("https://")) {
            base = "http://" + base;
        }
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        if (base.endsWith("/xtream")) base = base.substring(0, base.length() - "/xtream".length());

        return base + SEARCH_PATH
                + "?q=" + URLEncoder.encode(query, "UTF-8")
                + "&limite=" + LIMIT;
    }

    private List<JSONObject> fetch(String query) throws Exception {
        // A missing server address surfaces here as an IOException, so the screen shows it as a
        // failed search.
        HttpURLConnection conn = (HttpURLConnection) new URL(buildUrl(query)).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(15000);
        conn.setRequestProperty("Accept", "application/json");
        // Registered so cancelCurrent on the main thread can abort this request mid-read.
        synchronized (connLock) { currentConn = conn; }
        try {
            int code = conn.getResponseCode();
            // Codes of 400 and above read the error stream, which can be null; a null stream is
            // treated as an empty body.
            InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String body = is == null ? "" : readAll(is).trim();

            // Any body that is not a JSON array counts as a failure, even with code 200; the
            // message comes from a "mensagem" field if the body is a JSON object, otherwise it is
            // "HTTP <code>", so a 500 with an HTML page reports "HTTP 500".
            if (!body.startsWith("[")) {
                String msg = "HTTP " + code;
                try { msg = new JSONObject(body).optString("mensagem", msg); } catch (Exception ignored) {}
                throw new IOException(msg);
            }

            JSONArray arr = new JSONArray(body);
            List<JSONObject> out = new ArrayList<>();
            // Array elements that are not objects are skipped.
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) out.add(o);
            }
            return out;
        } finally {
            // The shared slot is cleared only if it still holds this connection, because
            // cancelCurrent may already have nulled it.
            synchronized (connLock) { if (currentConn == conn) currentConn = null; }
            conn.disconnect();
        }
    }

    /**
     * Closes the stream through try-with-resources and decodes the collected bytes as UTF-8; the
     * loop ends when read returns -1.
     */
    private static String readAll(InputStream is) throws IOException {
        try (InputStream in = is;
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
    }

    // ================= filtros / contagens =================

    private void setFilter(int f) {
        filter = f;
        styleTabs();
        applyFilter();
    }

    private static boolean isMovie(JSONObject o) {
        return "filme".equalsIgnoreCase(o.optString("tipo"));
    }

    /**
     * Anything whose "tipo" is not "filme", including a missing field, counts as a series, so the
     * movies and series tabs together always cover every item.
     */
    private void applyFilter() {
        shown.clear();
        for (JSONObject o : all) {
            if (filter == FILTER_ALL) {
                shown.add(o);
            } else {
                boolean movie = isMovie(o);
                if (filter == FILTER_MOVIES && movie) shown.add(o);
                else if (filter == FILTER_SERIES && !movie) shown.add(o);
            }
        }
        // The whole list is rebound because `shown` is rebuilt from scratch.
        adapter.notifyDataSetChanged();
        styleTabs();
        refreshState();
    }

    private void refreshState() {
        // History is rebuilt on every state refresh, so it appears or hides as the state enters or
        // leaves idle.
        renderHistory();

        boolean loading = state == ST_LOADING;
        progress.setVisibility(loading && shown.isEmpty() ? View.VISIBLE : View.GONE);

        // In the results state an empty tab shows the empty message even when other tabs have
        // items.
        boolean showEmpty = !loading && shown.isEmpty() && state != ST_IDLE;
        emptyBox.setVisibility(showEmpty ? View.VISIBLE : View.GONE);

        if (showEmpty) {
            if (state == ST_ERROR) {
                tvEmpty.setText("Falha na pesquisa"
                        + (errorMsg.isEmpty() ? "" : " (" + errorMsg + ")")
                        + ".\nToque para tentar de novo.");
            } else {
                tvEmpty.setText(MSG_EMPTY);
            }
        }
    }

    // ================= histórico (últimas 3 buscas) =================

    private List<String> loadHistory() {
        // A stored value that fails to parse yields an empty list, and at most HIST_MAX entries
        // are read.
        List<String> list = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(
                    getSharedPreferences(HIST_PREFS, MODE_PRIVATE).getString(HIST_KEY, "[]"));
            for (int i = 0; i < arr.length() && list.size() < HIST_MAX; i++) {
                list.add(arr.getString(i));
            }
        } catch (Exception ignored) {}
        return list;
    }

    private void saveHistory(List<String> list) {
        JSONArray arr = new JSONArray();
        for (String s : list) arr.put(s);
        getSharedPreferences(HIST_PREFS, MODE_PRIVATE).edit()
                .putString(HIST_KEY, arr.toString()).apply();
    }

    private void addHistory(String query) {
        // Example: stored ["Matrix","Dune","Alien"] plus "dune" removes "Dune" case-insensitively,
        // puts "dune" first and gives ["dune","Matrix","Alien"]; a fourth entry would be dropped
        // from the end.
        String q = query == null ? "" : query.trim();
        if (q.length() < MIN_CHARS) return;
        List<String> list = loadHistory();
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).equalsIgnoreCase(q)) list.remove(i);
        }
        list.add(0, q);
        while (list.size() > HIST_MAX) list.remove(list.size() - 1);
        saveHistory(list);
    }

    private void renderHistory() {
        historyBox.removeAllViews();
        List<String> list = loadHistory();
        // History shows only while idle and only when at least one entry exists.
        boolean show = state == ST_IDLE && !list.isEmpty();
        historyBox.setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show) return;

        for (String q : list) {
            View item = LayoutInflater.from(this).inflate(R.layout.item_search_history, historyBox, false);
            ((TextView) item.findViewById(R.id.tvHistory)).setText(q);
            item.setOnClickListener(v -> {
                etSearch.setText(q);
                etSearch.setSelection(etSearch.getText().length());
                // setText has just posted a debounced search through the watcher; removing it here
                // leaves only the direct search below.
                handler.removeCallbacks(debounce);
                startSearch(q);
                addHistory(q);
                hideKeyboard();
            });
            item.findViewById(R.id.btnHistoryRemove).setOnClickListener(v -> {
                // Removes the entry from the stored list as it is now, not the list captured when
                // the row was built, then redraws.
                List<String> cur = loadHistory();
                for (int i = cur.size() - 1; i >= 0; i--) {
                    if (cur.get(i).equalsIgnoreCase(q)) cur.remove(i);
                }
                saveHistory(cur);
                renderHistory();
            });
            historyBox.addView(item);
        }
    }

    // ================= abas =================

    private void styleTabs() {
        // Uses the same movie-or-series split as applyFilter, so the tab counts match what each
        // tab lists.
        int movies = 0, series = 0;
        for (JSONObject o : all) {
            if (isMovie(o)) movies++; else series++;
        }
        boolean has = !all.isEmpty();
        tabAll.setText(has ? "TODOS (" + all.size() + ")" : "TODOS");
        tabMovies.setText(has ? "FILMES (" + movies + ")" : "FILMES");
        tabSeries.setText(has ? "SÉRIES (" + series + ")" : "SÉRIES");

        styleTab(tabAll, indAll, filter == FILTER_ALL);
        styleTab(tabMovies, indMovies, filter == FILTER_MOVIES);
        styleTab(tabSeries, indSeries, filter == FILTER_SERIES);
    }

    private void styleTab(TextView tab, View ind, boolean on) {
        tab.setTextColor(on ? 0xFFFFFFFF : getResources().getColor(R.color.wx_text_dim));
        // INVISIBLE keeps the indicator's space, so the tabs do not shift when the selection
        // changes.
        ind.setVisibility(on ? View.VISIBLE : View.INVISIBLE);
    }

    // ================= clique no resultado =================

    private void open(JSONObject item) {
        String idtmdb = item.optString("idtmdb");
        // Items without an "idtmdb" value do nothing when tapped.
        if (idtmdb.isEmpty()) return;

        // Opening a result records the query that produced it as a history entry.
        addHistory(lastQuery);
        hideKeyboard();

        if (isMovie(item)) {
            try {
                // The details class is looked up by name, so if it is absent or the launch fails,
                // a toast is shown instead of a crash.
                Intent intent = new Intent(this, Class.forName(MOVIE_DETAILS_CLASS));
                intent.putExtra("idtmdb", idtmdb);
                // extras para o player
                intent.putExtra("player_dub", item.optString("player_dub"));
                intent.putExtra("player_leg", item.optString("player_leg"));
                intent.putExtra("audio", item.optString("audio"));
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(this, "Configure MOVIE_DETAILS_CLASS na SearchActivity",
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // Every item that is not a movie opens the series details screen with just its id.
            Intent intent = new Intent(this, SeriesDetailsActivity.class);
            intent.putExtra("idtmdb", idtmdb);
            startActivity(intent);
        }
    }

    // ================= adapter =================

    private class ResultAdapter extends RecyclerView.Adapter<ResultAdapter.VH> {
        @Override @NonNull
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_wx_favorite, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VH h, int position) {
            // Reads from `shown`, so positions always match the current tab.
            JSONObject item = shown.get(position);
            boolean movie = isMovie(item);

            ViewGroup.LayoutParams lp = h.posterBox.getLayoutParams();
            // Each tile's poster box gets the height computed in onCreate, keeping posters at a
            // fixed ratio across columns.
            lp.height = posterH;
            h.posterBox.setLayoutParams(lp);

            // The shared tile layout has a remove button that results do not use.
            ((View) h.btnRemove.getParent()).setVisibility(View.GONE); // resultado não é "favorito"

            Glide.with(h.img).load(item.optString("capa"))
                 .centerCrop().into(h.img);

            h.title.setText(item.optString("titulo"));
            h.tipo.setText(movie ? "FILME" : "SÉRIE");

            // nota (rating); oculta quando vazia
            String rating = item.optString("rating");
            h.llRating.setVisibility(rating.isEmpty() ? View.GONE : View.VISIBLE);
            h.rating.setText(rating);

            // info na ordem: ano (se houver) • temporadas (só série)
            String ano = item.optString("ano");
            int seasons = item.optInt("total_temporadas", 0);
            // Example: a series with ano "2019" and 3 seasons shows "2019 • 3 Temp", a series with
            // no year shows "3 Temp", and a movie shows only its year, or nothing if it has none.
            String infoText = ano;
            if (!movie && seasons > 0) {
                infoText = (ano.isEmpty() ? "" : ano + " • ") + seasons + " Temp";
            }
            h.info.setText(infoText);

            h.itemView.setOnClickListener(v -> open(item));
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
                img = v.findViewById(R.id.imgFav);
                btnRemove = v.findViewById(R.id.btnRemoveFav);
                llRating = v.findViewById(R.id.llFavRating);
                rating = v.findViewById(R.id.tvFavRating);
                tipo = v.findViewById(R.id.tvFavTipo);
                title = v.findViewById(R.id.tvFavTitle);
                info = v.findViewById(R.id.tvFavInfo);
            }
        }
    }

    // ================= utils =================

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
    }

    private int dp(int v) {
        // Rounds dp times density, so 16 at density 2.75 gives 44 px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
