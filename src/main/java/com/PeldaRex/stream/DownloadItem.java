/*
 * A mutable record for one episode or movie download that DownloadCenter keeps in its list and
 * saves through toJson and fromJson. status holds one of four int constants, and a negative
 * temporada marks a movie.
 */
package com.PeldaRex.stream;

import org.json.JSONException;
import org.json.JSONObject;

/** Um episódio ou filme, baixado (ou em download) pra consumo offline. */
public class DownloadItem {

    /**
     * Saved in JSON as plain ints; a missing status reads back as 0, QUEUED.
     */
    public static final int QUEUED = 0;
    public static final int DOWNLOADING = 1;
    public static final int DONE = 2;
    public static final int ERROR = 3;

    public String id;
    public String idtmdb;
    public String serieTitulo;
    public String serieCapa;
    public String titulo;
    public String url;         // link do arquivo a baixar
    public String filePath;    // caminho absoluto do .mp4 em disco
    public String error = "";
    public int temporada;      // negativa → download de FILME
    public int numero;
    public int status = QUEUED;
    public int progress;       // 0..100
    public long bytesDone;
    public long bytesTotal;

    /**
     * Any negative temporada counts as a movie, whatever numero holds.
     */
    public boolean isMovie() { return temporada < 0; }

    /** Rótulo curto: "T1·E3", ou "Filme" para downloads de filme. */
    public String shortLabel() {
        // temporada 1 and numero 3 give "T1·E3".
        return isMovie() ? "Filme" : ("T" + temporada + "·E" + numero);
    }

    public JSONObject toJson() {
        // JSONObject.put drops a key whose value is null, so a null string field is not written at
        // all.
        JSONObject o = new JSONObject();
        try {
            o.put("id", id);
            o.put("idtmdb", idtmdb);
            o.put("serieTitulo", serieTitulo);
            o.put("serieCapa", serieCapa);
            o.put("titulo", titulo);
            o.put("url", url);
            o.put("filePath", filePath);
            o.put("error", error);
            o.put("temporada", temporada);
            o.put("numero", numero);
            o.put("status", status);
            o.put("progress", progress);
            o.put("bytesDone", bytesDone);
            o.put("bytesTotal", bytesTotal);
        } catch (JSONException ignored) {}
        return o;
    }

    public static DownloadItem fromJson(JSONObject o) {
        DownloadItem it = new DownloadItem();
        // optString turns missing keys into "" and optInt or optLong into 0, so a null field saved
        // by toJson comes back as an empty string.
        it.id = o.optString("id");
        it.idtmdb = o.optString("idtmdb");
        it.serieTitulo = o.optString("serieTitulo");
        it.serieCapa = o.optString("serieCapa");
        it.titulo = o.optString("titulo");
        it.url = o.optString("url");
        it.filePath = o.optString("filePath");
        it.error = o.optString("error");
        it.temporada = o.optInt("temporada");
        it.numero = o.optInt("numero");
        it.status = o.optInt("status");
        it.progress = o.optInt("progress");
        it.bytesDone = o.optLong("bytesDone");
        it.bytesTotal = o.optLong("bytesTotal");
        return it;
    }
}
