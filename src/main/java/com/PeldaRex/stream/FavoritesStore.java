/*
 * Keeps favorites as one JSON object string in private SharedPreferences, keyed "F_" or "S_" plus
 * the idtmdb, so a movie and a series with the same id stay separate. Every public call goes
 * through read, which parses the string and re-keys entries stored without a prefix. When anything
 * was re-keyed, read writes the migrated object back. Mutations edit that object and write it back
 * whole, and getAll returns the entries sorted by save timestamp, newest first.
 */
package com.PeldaRex.stream;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cache local de Favoritos (filmes + series) em SharedPreferences.
 *
 * Chaveado por idtmdb + tipo: series usam S_<id> e filmes usam F_<id>,
 * para que o mesmo idtmdb de um filme e de uma serie nao colidam.
 *   tipo: "Série" (padrao) ou "Filme".
 */
public final class FavoritesStore {

    public static final String SERIE = "Série";
    public static final String FILME = "Filme";

    private static final String PREF = "favorites_cache";
    private static final String KEY = "items";

    private FavoritesStore() {}

    /** S_ para series, F_ para filmes. */
    private static String key(String idtmdb, String tipo) {
        // Any tipo other than "Filme" (case ignored), including null, gets the series prefix.
        return (FILME.equalsIgnoreCase(tipo) ? "F_" : "S_") + idtmdb;
    }

    private static JSONObject read(Context c) {
        try {
            // A missing preference parses as an empty object.
            JSONObject root = new JSONObject(c.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                    .getString(KEY, "{}"));
            // migracao: chaves antigas (sem S_/F_) ganham o prefixo conforme o tipo
            JSONObject fixed = new JSONObject();
            Iterator<String> it = root.keys();
            boolean changed = false;
            while (it.hasNext()) {
                String k = it.next();
                JSONObject o = root.optJSONObject(k);
                // Values that are not JSON objects are dropped from the returned object and from
                // any rewritten one.
                if (o == null) continue;
                String nk;
                if (k.startsWith("S_") || k.startsWith("F_")) {
                    nk = k;
                } else {
                    // An old key becomes the id when the entry has no idtmdb; for example, key
                    // "550" with tipo "Filme" becomes "F_550".
                    nk = key(o.optString("idtmdb", k), o.optString("tipo"));
                    changed = true;
                }
                fixed.put(nk, o);
            }
            if (changed) write(c, fixed); // salva a versao migrada
            return fixed;
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static void write(Context c, JSONObject root) {
        c.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .edit().putString(KEY, root.toString()).apply();
    }

    /** Esta ESSE item (idtmdb + tipo) nos favoritos? */
    public static boolean isFavorite(Context c, String idtmdb, String tipo) {
        return read(c).has(key(idtmdb, tipo));
    }

    /** Remove este item (idtmdb + tipo) do cache. */
    public static void remove(Context c, String idtmdb, String tipo) {
        JSONObject root = read(c);
        root.remove(key(idtmdb, tipo));
        write(c, root);
    }

    /** Sem tipo = Série. */
    public static boolean isFavorite(Context c, String idtmdb) { return isFavorite(c, idtmdb, SERIE); }
    public static void remove(Context c, String idtmdb) { remove(c, idtmdb, SERIE); }

    /**
     * Salva um favorito (idtmdb). Se ja existir (idtmdb + tipo), sobrescreve.
     * tipo: FILME ou SERIE.
     */
    public static void add(Context c, String idtmdb, String titulo, String capa,
                           String rating, String ano, int temporadas, String audio, String tipo) {
        // The player fields default to empty strings.
        add(c, idtmdb, titulo, capa, rating, ano, temporadas, audio, tipo, "", "");
    }

    /** add com players (playerDub / playerLeg). */
    public static void add(Context c, String idtmdb, String titulo, String capa,
                           String rating, String ano, int temporadas, String audio, String tipo,
                           String playerDub, String playerLeg) {
        try {
            JSONObject root = read(c);
            JSONObject it = new JSONObject();
            it.put("idtmdb", idtmdb);
            it.put("titulo", titulo);
            it.put("capa", capa);
            it.put("rating", rating);
            it.put("ano", ano);
            it.put("temporadas", temporadas);
            it.put("audio", audio);
            it.put("player_dub", playerDub == null ? "" : playerDub);
            it.put("player_leg", playerLeg == null ? "" : playerLeg);
            // The stored tipo is normalized to one of the two constants. The map key uses the same
            // case-insensitive test, so the key and the stored tipo always agree.
            it.put("tipo", FILME.equalsIgnoreCase(tipo) ? FILME : SERIE);
            // Re-adding an existing item refreshes its timestamp, which moves it to the front of
            // getAll.
            it.put("ts", System.currentTimeMillis()); // ordenacao mais recente primeiro
            root.put(key(idtmdb, tipo), it);
            write(c, root);
        } catch (JSONException ignore) {}
    }

    /** Apaga todos os favoritos. */
    public static void clear(Context c) {
        write(c, new JSONObject());
    }

    /** Todos os favoritos, mais recentes primeiro. */
    public static List<JSONObject> getAll(Context c) {
        JSONObject root = read(c);
        List<JSONObject> out = new ArrayList<>();
        Iterator<String> it = root.keys();
        while (it.hasNext()) {
            JSONObject o = root.optJSONObject(it.next());
            if (o != null) out.add(o);
        }
        // Entries without a ts read as 0 and sort last.
        Collections.sort(out, (x, y) -> Long.compare(y.optLong("ts"), x.optLong("ts")));
        return out;
    }
}
