/*
 * Tests DownloadCenter and the downloads screen. Items are queued straight on the centre, which
 * fetches them and the screen lists them. The first test forces one disk failure, then retries by
 * tapping the row, renames through the long-press dialog, plays the saved file, and deletes one
 * item and then all. The second test serves media from a local socket it controls. This lets it
 * delete an episode while its connection opens or mid-transfer and check that queuing the same id
 * again still completes.
 */
package com.PeldaRex.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** J14: downloads queued and finished from the stub, retried after a failure, renamed, played, deleted. */
public class DownloadsTest extends AppTest {

    /**
     * Builds a download item. idtmdb is the first three characters of the id, so "201_1_1" gives
     * "201". Every item gets the same series title, films included.
     */
    private static DownloadItem item(String id, String url, int temporada, int numero, String titulo) {
        DownloadItem it = new DownloadItem();
        it.id = id;
        it.idtmdb = id.substring(0, 3);
        it.serieTitulo = "Casa das Sombras";
        it.titulo = titulo;
        it.url = url;
        it.temporada = temporada;
        it.numero = numero;
        return it;
    }

    /** Long-presses a row and gives the rename dialog's text field. */
    private static EditText nome(DownloadsActivity a, int pos) {
        linha(a, pos).performLongClick();
        // The rename field is the first child of the AlertDialog's custom view frame.
        return (EditText) ((FrameLayout) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
    }

    private static View linha(DownloadsActivity a, int pos) {
        // Idles first so adapter changes are bound before the row is fetched.
        ShadowLooper.idleMainLooper();
        return ((RecyclerView) a.findViewById(R.id.rvDownloads)).getChildAt(pos);
    }

    @Test
    public void queuesFinishesRetriesRenamesPlaysAndDeletes() throws Exception {
        DownloadCenter center = DownloadCenter.get(app);
        DownloadsActivity a = abrir(DownloadsActivity.class, new Intent(app, DownloadsActivity.class));
        assertTrue(a.findViewById(R.id.emptyBox).isShown());

        assertTrue(center.enqueue(item("201_1_1", "https://player.example/media/sombras-1-1.wav", 1, 1, "A Chegada")));
        // A second enqueue of an id already queued returns false and adds nothing.
        assertFalse(center.enqueue(item("201_1_1", "https://player.example/media/sombras-1-1.wav", 1, 1, "A Chegada")));
        // A folder where the partial file goes makes the first attempt fail on disk.
        File parte = new File(app.getExternalFilesDir("downloads"), "101_-1_0.mp4.part");
        // The assert guards the setup, since the film's failure depends on this folder existing.
        assertTrue(parte.mkdirs());
        center.enqueue(item("101_-1_0", "https://player.example/media/noite.wav", -1, 0, "Noite Sem Fim"));
        // The episode must finish while the film ends in ERROR, giving one "Baixado" row and one
        // "Erro: " row.
        ate(() -> center.isDownloaded("201_1_1") && center.find("101_-1_0").status == DownloadItem.ERROR);
        assertEquals(2, itens(a, R.id.rvDownloads));
        String t = textos(a);
        assertTrue(t, t.contains("Baixado") && t.contains("Erro: "));
        // A finished download leaves no ".part" file beside its final path.
        assertFalse(new File(center.find("201_1_1").filePath + ".part").exists());

        // Row 0 is the failed film, and tapping it queues it again until it is saved with some
        // bytes.
        linha(a, 0).performClick();
        ate(() -> center.isDownloaded("101_-1_0"));
        assertTrue(new File(center.find("101_-1_0").filePath).length() > 0);
        nome(a, 0).setText("Noite");
        confirmar();
        // "Noite\nFilme" holds because textos puts each TextView on its own line.
        assertTrue(textos(a).contains("Noite\nFilme"));

        EditText campo = nome(a, 1);
        assertEquals("A Chegada", campo.getText().toString());
        // A blank name is refused and the old title stays; "Chegada " is then saved trimmed.
        campo.setText("  ");
        confirmar();
        assertEquals("A Chegada", center.find("201_1_1").titulo);
        nome(a, 1).setText("Chegada ");
        confirmar();
        assertEquals("Chegada", center.find("201_1_1").titulo);
        assertTrue(textos(a).contains("T1·E1 · Chegada"));

        linha(a, 1).findViewById(R.id.btnPlay).performClick();
        Intent p = aberta(a);
        assertEquals(PlayerActivity.class.getName(), p.getComponent().getClassName());
        // Playing a saved item passes its file path as "path" and its id as "key".
        assertEquals(center.find("201_1_1").filePath, p.getStringExtra("path"));
        assertEquals("201_1_1", p.getStringExtra("key"));

        String arquivo = center.find("201_1_1").filePath;
        // Delete waits for the confirmation dialog, then both the row and the file on disk go.
        linha(a, 1).findViewById(R.id.btnDelete).performClick();
        confirmar();
        assertEquals(1, itens(a, R.id.rvDownloads));
        assertFalse(new File(arquivo).exists());

        a.findViewById(R.id.btnMore).performClick();
        // Delete-all sits in the overflow popup and also asks for confirmation before emptying the
        // centre.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.menuDeleteAll).performClick();
        confirmar();
        assertTrue(center.getAll().isEmpty());
        assertTrue(a.findViewById(R.id.emptyBox).isShown());
    }

    /** Waits until the app closes its side of a connection to the test's own server. */
    private static void fechada(Socket s) throws IOException {
        // Reads until end of stream. A 10 s timeout or a reset connection throws IOException,
        // which also ends the wait.
        s.setSoTimeout(10_000);
        try { while (s.getInputStream().read() != -1) { } } catch (IOException fechadaAoFalhar) { }
    }

    @Test
    public void anEpisodeDeletedInFlightCanBeQueuedAgain() throws Exception {
        DownloadCenter center = DownloadCenter.get(app);
        // Port 0 takes any free port, and the loopback address keeps the socket local.
        try (ServerSocket lento = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            String url = "http://127.0.0.1:" + lento.getLocalPort() + "/media/lento.wav";
            // Deleted while its connection opens, and then the server answers with an error.
            center.enqueue(item("201_1_2", url, 1, 2, "O Porão"));
            // accept returns once the app connects, so the delete happens while that connection is
            // open and before any reply.
            try (Socket s = lento.accept()) {
                center.delete("201_1_2");
                s.getOutputStream().write("HTTP/1.1 500 Erro\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
                fechada(s);
            }
            // true here shows that the deleted, failed attempt no longer blocks the same id.
            assertTrue(center.enqueue(item("201_1_2", "https://player.example/media/sombras-1-2.wav", 1, 2, "O Porão")));
            ate(() -> center.isDownloaded("201_1_2"));
            assertTrue(center.isDownloaded("201_1_2"));

            // Deleted while running, and queued again before the old transfer reads its next block.
            center.enqueue(item("201_2_1", url, 2, 1, "Retorno"));
            try (Socket s = lento.accept()) {
                OutputStream out = s.getOutputStream();
                // The header promises 65 536 bytes but only 1 000 are sent, so the old transfer
                // waits mid-body.
                out.write("HTTP/1.1 200 OK\r\nContent-Length: 65536\r\nConnection: close\r\n\r\n".getBytes());
                out.write(new byte[1000]);
                out.flush();
                // bytesDone above zero shows the old transfer has read its first block.
                ate(() -> center.find("201_2_1").bytesDone > 0);
                center.delete("201_2_1");
                center.enqueue(item("201_2_1", "https://player.example/media/sombras-2-1.wav", 2, 1, "Retorno"));
                ate(() -> center.isDownloaded("201_2_1"));
                assertTrue(center.isDownloaded("201_2_1"));
                // 1 000 plus 64 536 completes the promised 65 536 bytes, letting the old transfer
                // end after the new one has finished. The file must still hold data afterwards.
                out.write(new byte[64536]);
                fechada(s);
            }
            assertTrue(new File(center.find("201_2_1").filePath).length() > 0);
        }
    }
}
