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

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** J14: downloads queued and finished from the stub, retried after a failure, renamed, played, deleted. */
public class DownloadsTest extends AppTest {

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
        return (EditText) ((FrameLayout) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
    }

    private static View linha(DownloadsActivity a, int pos) {
        ShadowLooper.idleMainLooper();
        return ((RecyclerView) a.findViewById(R.id.rvDownloads)).getChildAt(pos);
    }

    @Test
    public void queuesFinishesRetriesRenamesPlaysAndDeletes() throws Exception {
        DownloadCenter center = DownloadCenter.get(app);
        DownloadsActivity a = abrir(DownloadsActivity.class, new Intent(app, DownloadsActivity.class));
        assertTrue(a.findViewById(R.id.emptyBox).isShown());

        assertTrue(center.enqueue(item("201_1_1", "https://player.example/media/sombras-1-1.wav", 1, 1, "A Chegada")));
        assertFalse(center.enqueue(item("201_1_1", "https://player.example/media/sombras-1-1.wav", 1, 1, "A Chegada")));
        // A folder where the partial file goes makes the first attempt fail on disk.
        File parte = new File(app.getExternalFilesDir("downloads"), "101_-1_0.mp4.part");
        assertTrue(parte.mkdirs());
        center.enqueue(item("101_-1_0", "https://player.example/media/noite.wav", -1, 0, "Noite Sem Fim"));
        ate(() -> center.isDownloaded("201_1_1") && center.find("101_-1_0").status == DownloadItem.ERROR);
        assertEquals(2, itens(a, R.id.rvDownloads));
        String t = textos(a);
        assertTrue(t, t.contains("Baixado") && t.contains("Erro: "));
        assertFalse(new File(center.find("201_1_1").filePath + ".part").exists());

        linha(a, 0).performClick();
        ate(() -> center.isDownloaded("101_-1_0"));
        assertTrue(new File(center.find("101_-1_0").filePath).length() > 0);
        nome(a, 0).setText("Noite");
        confirmar();
        assertTrue(textos(a).contains("Noite\nFilme"));

        EditText campo = nome(a, 1);
        assertEquals("A Chegada", campo.getText().toString());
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
        assertEquals(center.find("201_1_1").filePath, p.getStringExtra("path"));
        assertEquals("201_1_1", p.getStringExtra("key"));

        String arquivo = center.find("201_1_1").filePath;
        linha(a, 1).findViewById(R.id.btnDelete).performClick();
        confirmar();
        assertEquals(1, itens(a, R.id.rvDownloads));
        assertFalse(new File(arquivo).exists());

        a.findViewById(R.id.btnMore).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.menuDeleteAll).performClick();
        confirmar();
        assertTrue(center.getAll().isEmpty());
        assertTrue(a.findViewById(R.id.emptyBox).isShown());
    }
}
