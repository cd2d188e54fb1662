/*
 * Keeps one process-wide list of download records, saves it as JSON in SharedPreferences and runs
 * the transfers on a two-thread pool. enqueue and retry mark an item QUEUED, save it, notify
 * listeners, post a notification and then submit work. work streams the body into a ".part" file,
 * renames it on success and reports each outcome through setStatus and the show methods. delete
 * and deleteAll stop a transfer by adding its record to the cancelled set, which work checks before
 * it starts and before it writes each block. Listeners are called on the main thread after every
 * state change.
 */
package com.PeldaRex.stream;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.Formatter;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

/**
 * Downloads de episódios em segundo plano.
 *
 * Até 2 downloads rodam ao mesmo tempo; o estado (fila+progresso) é
 * persistido em SharedPreferences (JSON) e NÃO é perdido ao fechar o app.
 * O progresso aparece como notificação (com capa) e na tela de Downloads.
 *
 * Downloads nascem com status QUEUED imediatamente, então a fila se
 * reflete no estado ao enfileirar (não só ao trabalhar).
 */
public class DownloadCenter {

    /**
     * Called on the main thread after any change and carries no data, so listeners read the new
     * state through getAll or find.
     */
    public interface Listener { void onChanged(); }

    private static final String CHANNEL = "wx_downloads";
    private static DownloadCenter instance;

    /**
     * Holds the application context rather than the caller's, so the singleton does not keep an
     * Activity alive; synchronized so that two threads cannot each create an instance.
     */
    public static synchronized DownloadCenter get(Context ctx) {
        if (instance == null) instance = new DownloadCenter(ctx.getApplicationContext());
        return instance;
    }

    private final Context app;
    private final SharedPreferences sp;
    private final NotificationManagerCompat nm;
    private final List<DownloadItem> items = new ArrayList<>();
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Records deleted while queued or downloading, held as the objects themselves, so a new record
     * with the same id is not stopped by them. work consumes an entry before it starts, or throws
     * at the next block, and removes it when it ends.
     */
    private final Set<DownloadItem> cancelled = Collections.synchronizedSet(new HashSet<>());
    /**
     * Allows at most two work calls at once; later submissions wait in the executor's queue while
     * their items show QUEUED.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(2);
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Scaled cover bitmaps keyed by item id, filled by loadCover on worker threads and read by
     * base for the large icon.
     */
    private final Map<String, Bitmap> covers = new ConcurrentHashMap<>();

    private DownloadCenter(Context ctx) {
        this.app = ctx;
        this.nm = NotificationManagerCompat.from(ctx);
        // The channel must exist before the first notify on Android O and later.
        criarCanal();
        sp = app.getSharedPreferences("downloads_store", Context.MODE_PRIVATE);
        try {
            JSONArray arr = new JSONArray(sp.getString("items", "[]"));
            for (int i = 0; i < arr.length(); i++) {
                DownloadItem it = DownloadItem.fromJson(arr.getJSONObject(i));
                // No worker survives from an earlier process, so a record saved mid-transfer
                // becomes ERROR, which lets retry or enqueue restart it; its stale notification is
                // removed.
                if (it.status == DownloadItem.DOWNLOADING || it.status == DownloadItem.QUEUED) {
                    it.status = DownloadItem.ERROR;
                    it.error = "Download interrompido";
                    cancelNotif(it);
                }
                items.add(it);
            }
        } catch (Exception ignored) {}
    }

    public void addListener(Listener l) { listeners.add(l); }
    public void removeListener(Listener l) { listeners.remove(l); }

    // ---------- consultas ----------

    public synchronized List<DownloadItem> getAll() { return new ArrayList<>(items); }

    /**
     * Linear search that returns the stored object itself, so changes to it change the list, or
     * null when no id matches; callers use null to mean deleted.
     */
    public synchronized DownloadItem find(String id) {
        for (DownloadItem it : items) if (it.id.equals(id)) return it;
        return null;
    }

    public synchronized boolean isDownloaded(String id) {
        DownloadItem it = find(id);
        return it != null && it.status == DownloadItem.DONE;
    }

    /**
     * Falls back to internal storage when getExternalFilesDir returns null, for example when
     * external storage is unavailable.
     */
    private File dir() {
        File d = app.getExternalFilesDir("downloads");
        if (d == null) d = new File(app.getFilesDir(), "downloads");
        d.mkdirs();
        return d;
    }

    // ---------- ações ----------

    /** Enfileira e inicia. Downloads ficam QUEUED de imediato. */
    public synchronized boolean enqueue(final DownloadItem it) {
        // For a duplicate id, an ERROR record is replaced by the new item, and any other status
        // makes enqueue return false.
        DownloadItem existente = find(it.id);
        if (existente != null) {
            if (existente.status == DownloadItem.ERROR) {
                items.remove(existente);
            } else {
                return false; // já existe (na fila, baixando ou concluído)
            }
        }
        // The file name comes from the id: id "abc" saves to downloads/abc.mp4, written as
        // abc.mp4.part while it downloads.
        it.filePath = new File(dir(), it.id + ".mp4").getAbsolutePath();
        it.status = DownloadItem.QUEUED;
        it.progress = 0;
        // Inserted at index 0, so getAll lists the newest first.
        items.add(0, it);
        save();
        notifyChanged();
        post(it, base(it).setContentText("Na fila…").setProgress(100, 0, true).setOngoing(true));
        // The work runs later on a pool thread, outside this lock.
        pool.execute(new Runnable() { @Override public void run() { work(it); } });
        return true;
    }

    /** Refaz um download com erro reutilizando o mesmo registro. */
    public synchronized void retry(String id) {
        final DownloadItem it = find(id);
        // Only ERROR records restart. The same object and filePath are reused, so the rename
        // target is unchanged.
        if (it == null || it.status != DownloadItem.ERROR) return;
        it.status = DownloadItem.QUEUED;
        it.progress = 0;
        it.error = "";
        save();
        notifyChanged();
        post(it, base(it).setContentText("Na fila…").setProgress(100, 0, true).setOngoing(true));
        pool.execute(new Runnable() { @Override public void run() { work(it); } });
    }

    public synchronized void delete(String id) {
        DownloadItem it = find(id);
        if (it == null) return;
        // Removing the item does not stop a running stream, so the cancelled flag is what tells
        // work to abort.
        if (it.status == DownloadItem.DOWNLOADING || it.status == DownloadItem.QUEUED) {
            cancelled.add(it);
        }
        // Removed before the worker stops; setStatus and the show methods check find, so the
        // deleted item is neither saved again nor shown again.
        items.remove(it);
        if (it.filePath != null) {
            new File(it.filePath).delete();
            new File(it.filePath + ".part").delete();
        }
        cancelNotif(it);
        save();
        notifyChanged();
    }

    public synchronized void deleteAll() {
        for (DownloadItem it : new ArrayList<>(items)) {
            if (it.status == DownloadItem.DOWNLOADING || it.status == DownloadItem.QUEUED) {
                cancelled.add(it);
            }
            if (it.filePath != null) { new File(it.filePath).delete(); new File(it.filePath + ".part").delete(); }
            cancelNotif(it);
        }
        items.clear();
        save();
        notifyChanged();
    }

    /**
     * Renomeia o título de um download (o arquivo .mp4 em disco não
     * muda — o nome amigável vive só no registro e na UI/notificação).
     */
    public synchronized void rename(String id, String novoTitulo) {
        DownloadItem it = find(id);
        // A null or blank title is ignored. The trimmed title changes only the record, not the
        // file name.
        if (it == null || novoTitulo == null || novoTitulo.trim().isEmpty()) return;
        it.titulo = novoTitulo.trim();
        save();
        notifyChanged();
    }

    // ---------- worker ----------

    private static class CancelledException extends IOException {}

    private void work(final DownloadItem it) {
        // remove returns true and clears the flag in one step, so a later enqueue of the same id
        // is not cancelled by a stale entry.
        if (cancelled.remove(it)) return; // cancelado antes de iniciar
        File tmp = new File(it.filePath + ".part");
        HttpURLConnection c = null;
        try {
            // Playlists HLS (.m3u8) não podem ser baixadas como arquivo único:
            // trata como erro já na entrada.
            if (it.url.toLowerCase().contains(".m3u8")) {
                throw new IOException("Link HLS (.m3u8) não suporta download direto");
            }
            setStatus(it, DownloadItem.DOWNLOADING, "");
            loadCover(it);                     // baixa a capa p/ a notificação rica
            showProgress(it);                  // mostra logo na barra de status
            c = (HttpURLConnection) new URL(it.url).openConnection();
            c.setConnectTimeout(20_000);
            c.setReadTimeout(30_000);
            c.setRequestProperty("User-Agent", "PeldaRex/1.0");
            int code = c.getResponseCode();
            // Any status outside 200–299 turns into an IOException, which the generic catch
            // records as "HTTP 404" and so on.
            if (code < 200 || code >= 300) throw new IOException("HTTP " + code);
            // The value is -1 when the length is unknown; progress then stays 0 and the
            // notification stays indeterminate.
            long total = c.getContentLengthLong();
            it.bytesTotal = total;

            try (InputStream in = c.getInputStream();
                 FileOutputStream fo = new FileOutputStream(tmp)) {
                byte[] buf = new byte[32 * 1024];
                long done = 0; int n;
                long lastRedraw = 0, lastNotif = 0;
                while ((n = in.read(buf)) != -1) {
                    // verifica o flag de cancelamento a cada bloco
                    if (cancelled.contains(it)) throw new CancelledException();
                    fo.write(buf, 0, n);
                    done += n;
                    it.bytesDone = done;
                    long now = SystemClock.elapsedRealtime();
                    // Progress uses long math before the cast: done 2_500_000 of total 10_000_000
                    // gives 25. Listeners are notified at most about every 300 ms, and the
                    // notification refreshes only inside those ticks, once more than 1000 ms have
                    // passed.
                    if (now - lastRedraw > 300) {       // atualiza a UI ~3x/s
                        it.progress = total > 0 ? (int) (done * 100 / total) : 0;
                        notifyChanged();
                        if (now - lastNotif > 1000) {   // atualiza a notif 1x/s
                            showProgress(it);
                            lastNotif = now;
                        }
                        lastRedraw = now;
                    }
                }
            }
            // sucesso
            File dst = new File(it.filePath);
            // The old file is removed first because File.renameTo's handling of an existing target
            // depends on the platform.
            if (dst.exists()) dst.delete();
            if (!tmp.renameTo(dst)) throw new IOException("Falha ao salvar o arquivo");
            it.progress = 100;
            // The sizes are reset from the real file, so an unknown length of -1 becomes the true
            // size.
            it.bytesTotal = dst.length();
            it.bytesDone = dst.length();
            setStatus(it, DownloadItem.DONE, "");
            showDone(it);
        } catch (CancelledException e) {
            tmp.delete();
            cancelNotif(it);
        } catch (Exception e) {
            tmp.delete();
            setStatus(it, DownloadItem.ERROR, e.getMessage() == null ? "Erro no download" : e.getMessage());
            showFailed(it);
        } finally {
            cancelled.remove(it);
            if (c != null) c.disconnect();
        }
    }

    private synchronized void setStatus(DownloadItem it, int status, String error) {
        // Synchronized with items, so a worker finishing after a delete cannot write the removed
        // record back through save.
        if (find(it.id) == null) return; // já excluído — não repovoa o JSON
        it.status = status;
        it.error = error;
        save();
        notifyChanged();
    }

    // ---------- notificações ----------

    private void criarCanal() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL, "Downloads", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Progresso dos downloads de episódios");
            ch.setShowBadge(false);
            NotificationManager nmgr = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nmgr != null) nmgr.createNotificationChannel(ch);
        }
    }

    /**
     * Adds the low 20 bits of the id's hash to 5000, giving 5000–1053575, so a given id always
     * maps to the same notification and PendingIntent.
     */
    private int nid(DownloadItem it) { return 5000 + (it.id.hashCode() & 0xFFFFF); }

    private String tituloNotif(DownloadItem it) {
        return it.isMovie()
                ? (it.serieTitulo + " · Filme")
                : (it.serieTitulo + " · " + it.shortLabel());
    }

    /** Baixa a capa (redimensionada) pra usar como LargeIcon na notificação. */
    private void loadCover(DownloadItem it) {
        // Skipped when there is no cover URL or it is already cached; any failure is swallowed,
        // and the notification just has no large icon.
        if (it.serieCapa == null || it.serieCapa.isEmpty()) return;
        if (covers.containsKey(it.id)) return;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(it.serieCapa).openConnection();
            c.setConnectTimeout(8_000);
            c.setReadTimeout(8_000);
            try (InputStream in = c.getInputStream()) {
                Bitmap bmp = BitmapFactory.decodeStream(in);
                if (bmp != null) {
                    int w = 256;
                    // Keeps the aspect ratio at width 256: a 500×750 image gives h = round(750 ×
                    // 0.512) = 384. Math.max keeps the height at least 1 for very wide images.
                    int h = Math.round(bmp.getHeight() * ((float) w / bmp.getWidth()));
                    covers.put(it.id, Bitmap.createScaledBitmap(bmp, w, Math.max(h, 1), true));
                }
            }
        } catch (Throwable ignored) {
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private NotificationCompat.Builder base(DownloadItem it) {
        Intent i = new Intent(app, DownloadsActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using nid as the request code gives each item its own PendingIntent. FLAG_IMMUTABLE is
        // required when targeting Android 12 or later.
        PendingIntent pi = PendingIntent.getActivity(app, nid(it), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(app, CHANNEL)
                .setSmallIcon(R.drawable.wx_ic_download)
                .setColor(0xFF00C800)
                .setLargeIcon(covers.get(it.id))
                .setContentTitle(tituloNotif(it))
                .setContentIntent(pi)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setOnlyAlertOnce(true);
    }

    private void post(DownloadItem it, NotificationCompat.Builder b) {
        // Exceptions are swallowed, for example when posting notifications is not allowed.
        try { nm.notify(nid(it), b.build()); } catch (Throwable ignored) {}
    }

    /** Não recria notificação de um item que foi excluído nesse meio-tempo. */
    private void showProgress(DownloadItem it) {
        if (find(it.id) == null) return;
        // With an unknown total the text reads "Baixando… 12 MB" and the bar is indeterminate;
        // otherwise it reads like "25% · 2,5 MB / 10 MB".
        boolean indet = it.bytesTotal <= 0;
        String right = it.bytesTotal > 0 ? Formatter.formatShortFileSize(app, it.bytesTotal) : "?";
        String texto = indet
                ? ("Baixando… " + Formatter.formatShortFileSize(app, it.bytesDone))
                : (it.progress + "% · " + Formatter.formatShortFileSize(app, it.bytesDone) + " / " + right);
        post(it, base(it)
                .setContentText(texto)
                .setProgress(100, it.progress, indet)
                .setOngoing(true));
    }

    private void showDone(DownloadItem it) {
        if (find(it.id) == null) return;
        // Not ongoing and auto-cancel, so the user can dismiss it or it disappears on tap.
        post(it, base(it)
                .setContentText("Download concluído")
                .setProgress(0, 0, false)
                .setOngoing(false)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_STATUS));
    }

    private void showFailed(DownloadItem it) {
        if (find(it.id) == null) return;
        // Same layout as completion but in the error category; the reason itself is kept in the
        // record's error field.
        post(it, base(it)
                .setContentText("Falha no download")
                .setProgress(0, 0, false)
                .setOngoing(false)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_ERROR));
    }

    private void cancelNotif(DownloadItem it) {
        try { nm.cancel(nid(it)); } catch (Throwable ignored) {}
    }

    // ---------- persistência / notificação ----------

    /** synchronized: o worker salva a partir de outra thread (evita save corrompido). */
    private synchronized void save() {
        JSONArray arr = new JSONArray();
        for (DownloadItem it : items) arr.put(it.toJson());
        // apply commits to memory at once and writes to disk in the background; the list is
        // serialized while the lock is held.
        sp.edit().putString("items", arr.toString()).apply();
    }

    private void notifyChanged() {
        // Posted to the main looper so listeners can update views; CopyOnWriteArraySet lets a
        // listener remove itself during the loop.
        main.post(new Runnable() {
            @Override public void run() {
                for (Listener l : listeners) l.onChanged();
            }
        });
    }
}
