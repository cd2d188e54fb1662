/*
 * Lists the downloads held by DownloadCenter and lets the user play, retry, cancel or delete them.
 * The activity listens to DownloadCenter only between onStart and onStop. Each onChanged call
 * copies center.getAll() into the adapter, redraws every row and toggles the empty-state box. A
 * row tap plays a finished file or retries a failed one, and the delete button opens a
 * confirmation dialog that calls center.delete. The overflow popup offers delete-all behind a
 * second confirmation.
 */
package com.PeldaRex.stream;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.sdsmdg.tastytoast.TastyToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadsActivity extends AppCompatActivity implements DownloadCenter.Listener {

    /**
     * Obtained once in onCreate and used as the only source of rows; the adapter never edits its
     * list, it only receives a fresh one from getAll.
     */
    private DownloadCenter center;
    private DlAdapter adapter;
    private View emptyBox;
    /**
     * Kept as a field so onStop can dismiss a popup that is still open; showMenu builds a new
     * window on every call.
     */
    private PopupWindow menu;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_downloads);
        // The same colour is applied to both the status bar and the navigation bar so the screen
        // edges match the page background.
        int wxBg = getResources().getColor(R.color.wx_bg);
        getWindow().setStatusBarColor(wxBg);
        getWindow().setNavigationBarColor(wxBg);

        center   = DownloadCenter.get(this);
        emptyBox = findViewById(R.id.emptyBox);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnMore).setOnClickListener(this::showMenu);

        RecyclerView rv = findViewById(R.id.rvDownloads);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setItemAnimator(null); // progresso não pisca
        adapter = new DlAdapter();
        rv.setAdapter(adapter);
    }

    @Override protected void onStart() {
        super.onStart();
        center.addListener(this);
        // Refreshes right after registering, so changes made while the activity was stopped appear
        // without waiting for the next callback.
        onChanged();
    }

    @Override protected void onStop() {
        super.onStop();
        // Pairs with addListener in onStart, so onChanged only touches views while the activity is
        // visible.
        center.removeListener(this);
        if (menu != null) menu.dismiss();
    }

    @Override
    public void onChanged() {
        // The list is replaced as a whole, so a full notifyDataSetChanged is used; with the item
        // animator removed, rows update in place.
        adapter.data = center.getAll();
        adapter.notifyDataSetChanged();
        emptyBox.setVisibility(adapter.data.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void showMenu(View anchor) {
        // The popup's only action is delete-all, so nothing opens when there are no downloads.
        if (adapter.data.isEmpty()) return;
        View v = LayoutInflater.from(this).inflate(R.layout.wx_popup_menu, null);
        // Passing true makes the window focusable, so a tap outside it or the back key closes it;
        // the transparent background lets the inflated layout draw its own shape.
        menu = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        menu.setBackgroundDrawable(new ColorDrawable(0));
        menu.setElevation(16f);
        v.findViewById(R.id.menuDeleteAll).setOnClickListener(x -> {
            // The popup is closed first so it does not stay on screen above the confirmation
            // dialog.
            menu.dismiss();
            confirmDeleteAll();
        });
        menu.showAsDropDown(anchor, 0, 0, Gravity.END);
    }

    private void confirmDeleteAll() {
        new AlertDialog.Builder(this, R.style.WxDialog)
                .setTitle("Apagar todos os downloads?")
                .setMessage("Todos os episódios baixados e os downloads em andamento serão removidos.")
                .setPositiveButton("Apagar todos", (d, w) -> { center.deleteAll(); 
                TastyToast.makeText(getApplicationContext(), 
                "Títulos Deletados!", 
                TastyToast.LENGTH_LONG, TastyToast.SUCCESS);})
                .setNegativeButton("Voltar", null)
                .show();
    }

    private void play(DownloadItem item) {
        // Guards against a null path or a file that no longer exists on disk; the user gets a
        // short toast instead of a player opened on a missing file.
        if (item.filePath == null || !new File(item.filePath).exists()) {
            Toast.makeText(this, "Arquivo não encontrado", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent i = new Intent(this, PlayerActivity.class);
        i.putExtra("path", item.filePath);
        i.putExtra("key", item.id);
        i.putExtra("idtmdb", item.idtmdb);
        i.putExtra("serie", item.serieTitulo);
        i.putExtra("temporada", item.temporada);
        i.putExtra("numero", item.numero);
        // Builds the subtitle the same way the row label does in onBindViewHolder, so player and
        // list show matching text.
        i.putExtra("subtitle", item.isMovie() ? "Filme"
                : item.shortLabel() + " · " + item.titulo);
        startActivity(i);
    }

    private void confirmDelete(DownloadItem item) {
        boolean active = item.status == DownloadItem.QUEUED || item.status == DownloadItem.DOWNLOADING;
        // Queued or running items get cancel wording, and the success toast below appears only
        // when active is false.
        new AlertDialog.Builder(this, R.style.WxDialog)
                .setTitle(active ? "Cancelar download?"
                                 : (item.isMovie() ? "Apagar filme?" : "Apagar episódio?"))
                .setMessage(item.shortLabel() + " — " + item.serieTitulo)
                .setPositiveButton(active ? "Cancelar download" : "Apagar",
                        (d, w) -> { center.delete(item.id); if (!active) TastyToast.makeText(getApplicationContext(), 
                        "Título Deletado!",
                        TastyToast.LENGTH_LONG, TastyToast.SUCCESS); })
                .setNegativeButton("Voltar", null)
                .show();
    }

    private void confirmRename(DownloadItem item) {
        EditText campo = new EditText(this);
        campo.setText(item.titulo);
        new AlertDialog.Builder(this, R.style.WxDialog)
                .setTitle("Renomear download")
                .setView(campo)
                .setPositiveButton("OK", (d, w) -> center.rename(item.id, campo.getText().toString()))
                .setNegativeButton("Voltar", null)
                .show();
    }

    // ───────────────────── adapter ─────────────────────
    private class DlAdapter extends RecyclerView.Adapter<DlAdapter.VH> {
        /**
         * Starts empty so getItemCount and showMenu work before the first onChanged; afterwards it
         * is swapped by reference.
         */
        List<DownloadItem> data = new ArrayList<>();

        @NonNull @Override
        public VH onCreateViewHolder(@NonNull ViewGroup p, int vt) {
            return new VH(LayoutInflater.from(p.getContext())
                    .inflate(R.layout.item_wx_download, p, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VH vh, int pos) {
            DownloadItem it = data.get(pos);
            Glide.with(vh.imgCapa).load(it.serieCapa).centerCrop().into(vh.imgCapa);
            vh.tvSerie.setText(it.isMovie() ? it.titulo : it.serieTitulo);
            vh.tvEp.setText(it.isMovie() ? "Filme" : it.shortLabel() + " · " + it.titulo);
            // Holders are recycled, so colour, progress bar and play button are reset here and
            // each status case turns on only what it needs.
            vh.tvStatus.setTextColor(getResources().getColor(R.color.wx_text_dim));
            vh.pb.setVisibility(View.GONE);
            vh.btnPlay.setVisibility(View.GONE);

            switch (it.status) {
                case DownloadItem.DONE:
                    vh.btnPlay.setVisibility(View.VISIBLE);
                    vh.ivPlay.setImageResource(R.drawable.wx_ic_play);
                    // A finished item shows its total size, for example 734003200 bytes formatted
                    // as about 700 MB.
                    vh.tvStatus.setText("Baixado · " + Formatter.formatShortFileSize(
                            DownloadsActivity.this, it.bytesTotal));
                    break;
                case DownloadItem.DOWNLOADING:
                    vh.pb.setVisibility(View.VISIBLE);
                    vh.pb.setProgress(it.progress);
                    // When the total is unknown (0 or less) it prints "?"; with progress 40 and 20
                    // MB done the label reads "40% · 20 MB / ?".
                    String tot = it.bytesTotal > 0
                            ? Formatter.formatShortFileSize(DownloadsActivity.this, it.bytesTotal) : "?";
                    vh.tvStatus.setText(it.progress + "% · "
                            + Formatter.formatShortFileSize(DownloadsActivity.this, it.bytesDone)
                            + " / " + tot);
                    break;
                case DownloadItem.QUEUED:
                    vh.pb.setVisibility(View.VISIBLE);
                    vh.pb.setProgress(0);
                    vh.tvStatus.setText("Na fila…");
                    break;
                // Catches ERROR and any other value not listed above, showing the error text in
                // the error colour with a retry icon.
                default:
                    vh.btnPlay.setVisibility(View.VISIBLE);
                    vh.ivPlay.setImageResource(R.drawable.wx_ic_refresh);
                    vh.tvStatus.setTextColor(getResources().getColor(R.color.wx_error));
                    vh.tvStatus.setText("Erro: " + it.error + " (toque para tentar de novo)");
                    break;
            }

            // Captures the item bound at this moment; only DONE plays and only ERROR
            // retries, so taps on queued or downloading rows do nothing.
            View.OnClickListener act = x -> {
                if (it.status == DownloadItem.DONE) play(it);
                else if (it.status == DownloadItem.ERROR) center.retry(it.id);
            };
            vh.btnPlay.setOnClickListener(act);
            vh.itemView.setOnClickListener(act);
            // Delete is offered in every status; confirmDelete chooses the cancel or delete
            // wording.
            vh.btnDelete.setOnClickListener(x -> confirmDelete(it));
            vh.itemView.setOnLongClickListener(x -> { confirmRename(it); return true; });
        }

        @Override public int getItemCount() { return data.size(); }

        /**
         * Looks up each row view once when the row is inflated, so binding avoids repeated
         * findViewById calls.
         */
        class VH extends RecyclerView.ViewHolder {
            ImageView imgCapa, ivPlay, btnDelete;
            TextView tvSerie, tvEp, tvStatus;
            ProgressBar pb;
            View btnPlay;
            VH(View v) {
                super(v);
                imgCapa = v.findViewById(R.id.imgCapa);
                btnPlay = v.findViewById(R.id.btnPlay);
                ivPlay = v.findViewById(R.id.ivPlay);
                btnDelete = v.findViewById(R.id.btnDelete);
                tvSerie = v.findViewById(R.id.tvSerie);
                tvEp = v.findViewById(R.id.tvEp);
                tvStatus = v.findViewById(R.id.tvStatus);
                pb = v.findViewById(R.id.pbDownload);
            }
        }
    }
}
