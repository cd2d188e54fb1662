/*
 * Base for the Robolectric tests that follow. Before each test it starts the stub server, empties
 * the download centre's singleton, gives the device a random id and saves the catalogue server
 * address. After each test it closes any dialog still showing. Subclasses open screens with abrir
 * and wait for background replies with ate, which keeps running the main looper. They read results
 * through itens, textos and aberta. Tests that need paid features call pagar first; it returns
 * only after the stub has recorded the payment and Assinatura.verificar has called back.
 */
package com.PeldaRex.stream;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/** Shared set-up: the stub server, a fresh device id and download centre, and waiting helpers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected String aparelho;

    @Before
    public void antes() throws Exception {
        StubServer.iniciar();
        app = RuntimeEnvironment.getApplication();
        // Reflection clears DownloadCenter's static instance field, so nothing an earlier test
        // left in the centre is reached through it.
        Field f = DownloadCenter.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        // A new random id per test keeps the paid mark that marcarPago sets for this id from
        // carrying into other tests.
        aparelho = "aparelho-" + UUID.randomUUID();
        // It is stored as the secure ANDROID_ID setting, the same value marcarPago sends to the
        // stub.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, aparelho);
        // The "serv" entry of the "server" preferences holds the catalogue base address. Tests
        // swap it for an unreachable host to force failures, then put this value back.
        app.getSharedPreferences("server", 0).edit().putString("serv", "https://catalog-mirror.example").commit();
    }

    @After
    public void depois() {
        // Any dialog a test left showing is dismissed, and the looper is idled so its dismissal
        // callbacks run before the next test.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) d.dismiss();
        ShadowLooper.idleMainLooper();
    }

    /** Marks this device paid on the stub (test code alone does this); gives the stub's answer code. */
    protected int marcarPago() throws Exception {
        // Posts the device id to the stub's pay endpoint and returns the HTTP status without
        // reading the body.
        HttpURLConnection c = (HttpURLConnection) new URL("https://assinatura.example/teste/pagar?id=" + aparelho).openConnection();
        c.setRequestMethod("POST");
        return c.getResponseCode();
    }

    /** Marks this device paid and lets the app read it. */
    protected void pagar() throws Exception {
        marcarPago();
        // A one-element array lets the lambda set a flag that the waiting loop can read.
        boolean[] fim = {false};
        // The callback ignores its argument, because only the fact that verification finished
        // matters here.
        Assinatura.verificar(app, e -> fim[0] = true);
        ate(() -> fim[0]);
    }

    /**
     * Checks condicao up to 100 times, 100 ms apart, idling the main looper each round so posted
     * callbacks run. After about 10 s it gives up without failing, so callers assert afterwards.
     * The final idle runs whatever the last check set off.
     */
    protected static void ate(BooleanSupplier condicao) throws InterruptedException {
        for (int i = 0; i < 100 && !condicao.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
    }

    protected static <T extends Activity> T abrir(Class<T> tela, Intent intent) {
        return Robolectric.buildActivity(tela, intent).setup().get();
    }

    protected static Intent proxima(Activity a) throws InterruptedException {
        Intent next = AppStart.proxima(a, 10);
        // A null result from AppStart.proxima fails the test with the message "nenhuma tela
        // aberta".
        assertNotNull("nenhuma tela aberta", next);
        return next;
    }

    protected static int itens(Activity a, int id) {
        RecyclerView rv = a.findViewById(id);
        // A list whose adapter is not set yet counts as zero items.
        return rv.getAdapter() == null ? 0 : rv.getAdapter().getItemCount();
    }

    /** The visible texts under a view, one per line. */
    protected static String textos(View v) {
        // A hidden view adds nothing, and neither do its children. For example, a shown layout
        // holding TextView "A" and a hidden TextView "B" gives "A\n".
        if (!v.isShown()) return "";
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(textos(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    protected static String textos(Activity a) {
        // Idles first so that pending updates are drawn before the texts are read.
        ShadowLooper.idleMainLooper();
        return textos(a.getWindow().getDecorView());
    }

    /** Presses OK on the latest dialog and lets its action run. */
    protected static AlertDialog confirmar() {
        // The cast expects the latest dialog to be an AppCompat AlertDialog.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return d;
    }

    protected static Intent aberta(Activity a) {
        // Robolectric removes the intent it returns, so a second call gives the next started
        // screen or null.
        return shadowOf(a).getNextStartedActivity();
    }
}
