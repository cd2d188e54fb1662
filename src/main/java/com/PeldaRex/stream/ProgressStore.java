/*
 * Stores viewing state in two private SharedPreferences files. The main file holds two string
 * sets: watched keys, and series seasons marked as watched, stored as idtmdb_season. The progress
 * file holds a position, duration and save time for each idtmdb_season_number key. It also holds
 * the last opened episode per title and a JSON metadata cache. continueList reads the whole
 * progress file, parses keys back into Entry objects, keeps one entry per title and returns those
 * still in progress. Every write uses apply(), so changes are saved asynchronously.
 */
package com.PeldaRex.stream;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/** Stored in SharedPreferences only.
 *  main file: woviex_prefs -> watched (set of idtmdb_temporada_numero)
 *            seasons_watched (marked seasons). progress file: woviex_progress ->
 *            p_<key>/d_<key>/t_<key> (position/dur/timestamp ms), last_<idtmdb> "seas|ep". */
public final class ProgressStore {

    private static final String PREF_MAIN = "woviex_prefs";
    private static final String PREF_PROGRESS = "woviex_progress";
    private static final String WATCHED = "watched";
    private static final String SEASONS_WATCHED = "seasons_watched";

    private ProgressStore() {}

    /**
     * Both accessors go through the application context, so the same preference files are used
     * whichever Context is passed.
     */
    private static SharedPreferences main(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREF_MAIN, Context.MODE_PRIVATE);
    }

    private static SharedPreferences prog(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREF_PROGRESS, Context.MODE_PRIVATE);
    }

    /* ───── Watched (title/episode) ───── */

    public static boolean isWatched(Context c, String key) {
        Set<String> set = main(c).getStringSet(WATCHED, new HashSet<>());
        return set.contains(key);
    }

    public static void setWatched(Context c, String key, boolean watched) {
        // The set returned by getStringSet must not be modified, so a copy is edited and written
        // back; adding an existing key or removing an absent one leaves it unchanged.
        Set<String> set = new HashSet<>(main(c).getStringSet(WATCHED, new HashSet<>()));
        if (watched) set.add(key); else set.remove(key);
        main(c).edit().putStringSet(WATCHED, set).apply();
    }

    public static void setWatchedAll(Context c, Collection<String> keys, boolean watched) {
        Set<String> set = new HashSet<>(main(c).getStringSet(WATCHED, new HashSet<>()));
        if (watched) set.addAll(keys); else set.removeAll(keys);
        main(c).edit().putStringSet(WATCHED, set).apply();
    }

    public static boolean isSeasonWatched(Context c, String idtmdb, int season) {
        // Season keys are idtmdb, underscore, season number, e.g. 550_2.
        return main(c).getStringSet(SEASONS_WATCHED, new HashSet<>()).contains(idtmdb + "_" + season);
    }

    public static void setSeasonWatched(Context c, String idtmdb, int season, boolean watched) {
        Set<String> set = new HashSet<>(main(c).getStringSet(SEASONS_WATCHED, new HashSet<>()));
        if (watched) set.add(idtmdb + "_" + season); else set.remove(idtmdb + "_" + season);
        main(c).edit().putStringSet(SEASONS_WATCHED, set).apply();
    }

    /* ───── Progress ───── */

    public static void savePosition(Context c, String key, long posMs, long durMs) {
        // Null or empty keys and non-positive durations are ignored, so every duration written
        // here is above zero.
        if (key == null || key.isEmpty() || durMs <= 0) return;
        prog(c).edit()
                .putLong("p_" + key, posMs)
                .putLong("d_" + key, durMs)
                .putLong("t_" + key, System.currentTimeMillis())
                .apply();
    }

    /**
     * Keys never saved read as 0.
     */
    public static long getPosition(Context c, String key) { return prog(c).getLong("p_" + key, 0); }
    public static long getDuration(Context c, String key) { return prog(c).getLong("d_" + key, 0); }

    public static void clearPosition(Context c, String key) {
        prog(c).edit().remove("p_" + key).remove("d_" + key).remove("t_" + key).apply();
    }

    public static float fraction(Context c, String key) {
        long dur = getDuration(c, key);
        if (dur <= 0) return 0f;
        // Example: 30000 ms of 60000 ms gives 0.5; a position past the duration is capped at 1.
        float f = (float) getPosition(c, key) / dur;
        return Math.min(1f, f);
    }

    /* Title/episode currently being watched. */
    public static boolean inProgress(Context c, String key) {
        return isInProgress(getPosition(c, key), getDuration(c, key));
    }

    public static void setLast(Context c, String idtmdb, int season, int ep) {
        // Stored as season|ep, e.g. 2|5 for season 2, episode 5.
        prog(c).edit().putString("last_" + idtmdb, season + "|" + ep).apply();
    }

    public static int[] getLast(Context c, String idtmdb) {
        String v = prog(c).getString("last_" + idtmdb, null);
        if (v == null) return null;
        try {
            // The pipe is escaped because split takes a regex; a value without two numeric parts
            // throws and yields null.
            String[] p = v.split("\\|");
            return new int[]{Integer.parseInt(p[0]), Integer.parseInt(p[1])};
        } catch (Exception e) { return null; }
    }

    /* ───── Continue watching ─────
     * For each key "p_<idtmdb>_<temp>_<ep>" with meaningful position, parses
     * idtmdb/season/ep, keeps the most recent entry per title (t_<key>) and
     * returns at most `limit` entries sorted by recency. Movies: temporada == -1. */

    public static final class Entry {
        /**
         * key is the raw key without the p_ prefix, quando is the save time in ms, and filme is
         * true when temporada is -1.
         */
        public String key;
        public String idtmdb;
        public int temporada;
        public int numero;
        public long pos;
        public long dur;
        public long quando;
        public boolean filme;
    }

    private static boolean isInProgress(long pos, long dur) {
        // In progress means more than 10 s played and less than 95% of the duration, e.g. for a
        // 3600000 ms episode, positions from 10001 up to just below 3420000.
        return pos > 10_000 && dur > 0 && pos < dur * 0.95;
    }

    private static Entry parse(String rawKey) {
        try {
            // Splits at the last two underscores so an idtmdb containing underscores stays whole.
            // Example: 123_-1_5 gives idtmdb 123, temporada -1 (movie), numero 5.
            int l1 = rawKey.lastIndexOf('_');
            int l2 = rawKey.lastIndexOf('_', l1 - 1);
            // Rejects keys with fewer than two underscores or an empty idtmdb; a non-numeric
            // season or number throws and also yields null.
            if (l2 <= 0 || l1 <= l2) return null;
            Entry e = new Entry();
            e.key = rawKey;
            e.idtmdb = rawKey.substring(0, l2);
            e.temporada = Integer.parseInt(rawKey.substring(l2 + 1, l1));
            e.numero = Integer.parseInt(rawKey.substring(l1 + 1));
            e.filme = e.temporada == -1;
            return e;
        } catch (Exception ignored) { return null; }
    }

    public static List<Entry> continueList(Context c, int limit) {
        SharedPreferences p = prog(c);
        Map<String, ?> all = p.getAll();
        Map<String, Entry> byTitle = new HashMap<>();
        for (String k : all.keySet()) {
            // Only p_ keys start an entry, so last_ and m_ values in the same file are skipped.
            if (!k.startsWith("p_")) continue;
            String rawKey = k.substring(2);
            Entry e = parse(rawKey);
            if (e == null) continue;
            e.pos = p.getLong("p_" + rawKey, 0);
            e.dur = p.getLong("d_" + rawKey, 0);
            e.quando = p.getLong("t_" + rawKey, 0);
            // The M or S prefix keeps a movie and a series with the same idtmdb in separate
            // buckets.
            String bk = (e.filme ? "M" : "S") + e.idtmdb;
            Entry cur = byTitle.get(bk);
            // The latest entry per title is chosen before the in-progress filter, so a title whose
            // latest episode is finished is dropped even if an older episode is mid-way.
            if (cur == null || maisRecente(e, cur)) byTitle.put(bk, e);
        }
        List<Entry> list = new ArrayList<>();
        for (Entry e : byTitle.values()) {
            if (isInProgress(e.pos, e.dur)) list.add(e);
        }
        // Desc by timestamp; tie breaks by key asc
        Collections.sort(list, (a, b) -> {
            if (a.quando != b.quando) return a.quando > b.quando ? -1 : 1;
            return a.key.compareTo(b.key);
        });
        // A limit of 0 returns an empty list; the sublist is copied into a new ArrayList.
        if (list.size() > limit) list = new ArrayList<>(list.subList(0, limit));
        return list;
    }

    private static boolean maisRecente(Entry candidato, Entry atual) {
        // Ties on save time fall back to the higher season, then the higher episode number.
        if (candidato.quando != atual.quando) return candidato.quando > atual.quando;
        if (candidato.temporada != atual.temporada) return candidato.temporada > atual.temporada;
        return candidato.numero > atual.numero;
    }

    /* Meta cache (title/cover/dub/leg) keyed by content */

    public static final class Meta {
        public String titulo = "";
        public String imagem = "";
        public String dub = "";
        public String leg = "";
    }

    private static String metaKey(boolean filme, String idtmdb) {
        return "m_" + (filme ? "M" : "S") + "_" + idtmdb;
    }

    public static void saveMeta(Context c, boolean filme, String idtmdb, String titulo,
                                String imagem, String dub, String leg) {
        // Fields passed as null or empty keep their cached value, so partial updates merge into
        // the stored record.
        if (idtmdb == null || idtmdb.isEmpty()) return;
        Meta cur = getMeta(c, filme, idtmdb);
        if (cur == null) cur = new Meta();
        if (titulo != null && !titulo.isEmpty()) cur.titulo = titulo;
        if (imagem != null && !imagem.isEmpty()) cur.imagem = imagem;
        if (dub != null && !dub.isEmpty()) cur.dub = dub;
        if (leg != null && !leg.isEmpty()) cur.leg = leg;
        try {
            JSONObject o = new JSONObject();
            o.put("t", cur.titulo); o.put("i", cur.imagem); o.put("d", cur.dub); o.put("l", cur.leg);
            // Written under m_M_ or m_S_ plus idtmdb, as JSON with short keys t, i, d and l.
            prog(c).edit().putString(metaKey(filme, idtmdb), o.toString()).apply();
        } catch (Exception ignored) {}
    }

    public static Meta getMeta(Context c, boolean filme, String idtmdb) {
        String v = prog(c).getString(metaKey(filme, idtmdb), null);
        // Returns null when nothing is cached or the stored JSON cannot be parsed.
        if (v == null) return null;
        try {
            JSONObject o = new JSONObject(v);
            Meta m = new Meta();
            m.titulo = o.optString("t", ""); m.imagem = o.optString("i", "");
            m.dub = o.optString("d", ""); m.leg = o.optString("l", "");
            return m;
        } catch (Exception e) { return null; }
    }

    /* Remove every progress entry of a title (movie or series) */

    public static void removeTitle(Context c, boolean filme, String idtmdb) {
        SharedPreferences p = prog(c);
        SharedPreferences.Editor ed = p.edit();
        List<String> keys = new ArrayList<>(p.getAll().keySet());
        for (String k : keys) {
            if (!k.startsWith("p_")) continue;
            Entry e = parse(k.substring(2));
            if (e == null) continue;
            // Only the p_, d_ and t_ entries of this title and type are removed; last_ and m_
            // entries remain.
            if (e.filme != filme || !e.idtmdb.equals(idtmdb)) continue;
            String raw = k.substring(2);
            ed.remove("p_" + raw).remove("d_" + raw).remove("t_" + raw);
        }
        ed.apply();
    }

    /** Remove só o progresso (p_/d_/t_), mantendo last_ e os metadados. */
    public static void clearAllProgress(Context c) {
        SharedPreferences p = prog(c);
        SharedPreferences.Editor ed = p.edit();
        List<String> keys = new ArrayList<>(p.getAll().keySet());
        for (String k : keys) {
            if (k.startsWith("p_") || k.startsWith("d_") || k.startsWith("t_")) ed.remove(k);
        }
        ed.apply();
    }

    /* Formatter ms -> "h:mm:ss" or "mm:ss" */

    public static String format(long ms) {
        // Negative input is clamped to 0. Example: 3725000 ms gives 1:02:05, and 65000 ms gives
        // 01:05.
        long sec = Math.max(0, ms / 1000);
        long h = sec / 3600, m = (sec % 3600) / 60, s = sec % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.US, "%02d:%02d", m, s);
    }
}
