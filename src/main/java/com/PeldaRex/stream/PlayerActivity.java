/*
 * Plays a downloaded file ("path") or a URL ("canal_url", else "link") with the Origin and Referer
 * headers given. Content with a progress key resumes at the saved position, saves it on pause and
 * is marked watched at the end.
 */
package com.PeldaRex.stream;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

public class PlayerActivity extends AppCompatActivity {

    private VideoView video;
    private String key;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        video = findViewById(R.id.video);
        key = getIntent().getStringExtra("key");
        String titulo = getIntent().getStringExtra("canal_nome");
        if (titulo == null) titulo = getIntent().getStringExtra("serie");
        String subtitulo = getIntent().getStringExtra("subtitle");
        ((TextView) findViewById(R.id.playerTitulo)).setText(
                (titulo == null ? "" : titulo) + (subtitulo == null ? "" : " · " + subtitulo));

        String path = getIntent().getStringExtra("path");
        if (path != null) {
            video.setVideoPath(path);
        } else {
            String url = getIntent().getStringExtra("canal_url");
            if (url == null) url = getIntent().getStringExtra("link");
            Map<String, String> headers = new HashMap<>();
            if (getIntent().hasExtra("canal_origin")) headers.put("Origin", getIntent().getStringExtra("canal_origin"));
            if (getIntent().hasExtra("canal_referer")) headers.put("Referer", getIntent().getStringExtra("canal_referer"));
            video.setVideoURI(Uri.parse(url), headers);
        }
        video.setMediaController(new MediaController(this));
        if (key != null) {
            if (ProgressStore.inProgress(this, key)) video.seekTo((int) ProgressStore.getPosition(this, key));
            video.setOnCompletionListener(mp -> {
                ProgressStore.setWatched(this, key, true);
                ProgressStore.clearPosition(this, key);
            });
        }
        video.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (key != null) ProgressStore.savePosition(this, key, video.getCurrentPosition(), video.getDuration());
        video.pause();
    }
}
