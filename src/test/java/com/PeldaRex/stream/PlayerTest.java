/*
 * Checks PlayerActivity in two flows. The film flow opens the details screen for id 101 with a
 * direct media URL, follows its play intent, seeks the VideoView and pauses, and the saved
 * position must then appear. It appears in the home continue row, as the resume point of a second
 * player, and finally, after a completion callback, as a watched mark that makes a third player
 * start at zero. The channel flow checks that the intent's origin and referer reach the VideoView
 * as request headers.
 */
package com.PeldaRex.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** J13: the player plays the given source, keeps the position for the continue row and marks the end. */
public class PlayerTest extends AppTest {

    @Test
    public void aFilmResumesFromTheContinueRowAndIsMarkedWatchedAtTheEnd() throws Exception {
        pagar();
        MovieDetailsActivity d = abrir(MovieDetailsActivity.class, new Intent(app, MovieDetailsActivity.class)
                .putExtra("idtmdb", "101").putExtra("player_dub", "https://player.example/media/noite.wav"));
        // The title is filled only once the details have loaded, so play is clicked after that.
        ate(() -> ((TextView) d.findViewById(R.id.tvTitulo)).length() > 0);
        d.findViewById(R.id.btnPlay).performClick();
        Intent play = aberta(d);

        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class, play).setup();
        VideoView video = c.get().findViewById(R.id.video);
        // mUri and mHeaders are private fields of VideoView, read by reflection because VideoView
        // has no public getter for either.
        assertEquals("https://player.example/media/noite.wav", ReflectionHelpers.getField(video, "mUri").toString());
        // A duration is set so the saved position can be judged against it: 65 s of 600 s lies
        // between the bounds RulesTest fixes for in progress.
        shadowOf(video).setDuration(600_000);
        video.seekTo(65_000);
        c.pause();
        // Pausing is expected to store the position under 101_-1_0, the film key form (title id,
        // season -1, episode 0) that RulesTest also uses.
        assertEquals(65_000, ProgressStore.getPosition(app, "101_-1_0"));

        HomeActivity home = abrir(HomeActivity.class, new Intent(app, HomeActivity.class));
        String t = textos(home.findViewById(R.id.rvContinue));
        // 65 000 ms formats as "01:05".
        assertTrue(t, t.contains("Noite Sem Fim") && t.contains("Continuar de 01:05"));

        ActivityController<PlayerActivity> fim = Robolectric.buildActivity(PlayerActivity.class, play).setup();
        VideoView denovo = fim.get().findViewById(R.id.video);
        assertEquals(65_000, denovo.getCurrentPosition());
        shadowOf(denovo).setDuration(600_000);
        denovo.seekTo(600_000);
        // Completion is fired by hand through the listener the activity registered on the
        // VideoView, with a null MediaPlayer argument.
        shadowOf(denovo).getOnCompletionListener().onCompletion(null);
        fim.pause();
        assertTrue(ProgressStore.isWatched(app, "101_-1_0"));
        VideoView outraVez = abrir(PlayerActivity.class, play).findViewById(R.id.video);
        // Once the film is marked watched, the stored position is not resumed, so a fresh player
        // starts from 0.
        assertEquals(0, outraVez.getCurrentPosition());
    }

    @Test
    public void aChannelIsPlayedWithItsOriginAndReferer() {
        PlayerActivity p = abrir(PlayerActivity.class, new Intent(app, PlayerActivity.class)
                .putExtra("canal_nome", "Esporte Um").putExtra("canal_url", "https://player.example/api/player/canais/esporte-um")
                .putExtra("canal_origin", "https://player.example/").putExtra("canal_referer", "https://player.example"));
        VideoView video = p.findViewById(R.id.video);
        Map<String, String> headers = ReflectionHelpers.getField(video, "mHeaders");
        assertEquals("https://player.example/", headers.get("Origin"));
        assertEquals("https://player.example", headers.get("Referer"));
        assertEquals("Esporte Um", ((TextView) p.findViewById(R.id.playerTitulo)).getText().toString());
    }
}
