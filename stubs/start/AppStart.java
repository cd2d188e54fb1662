/*
 * Starts the app as its users do, under Robolectric (Android's host here), against the stub
 * server: the launcher MainActivity with the network online (or offline with -Drede=offline),
 * then the screen the splash opens. Prints that screen's visible texts and saves its picture to
 * target/inicio.png. Run by the README's start command.
 */
package com.PeldaRex.stream;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /** Reports a validated Wi-Fi network, as a phone that reaches the internet does. */
    public static void redeOnline(Context contexto) {
        ConnectivityManager cm = contexto.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Runs the main looper until the activity starts another one, or gives up after segundos. */
    public static Intent proxima(Activity activity, int segundos) throws InterruptedException {
        for (int i = 0; i < segundos * 10; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(100);
        }
        return null;
    }

    /** Lets the screen's requests arrive and its views lay out. */
    public static void esperar(int segundos) throws InterruptedException {
        for (int i = 0; i < segundos * 10; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void iniciar() throws Exception {
        StubServer.iniciar();
        if (!"offline".equals(System.getProperty("rede"))) redeOnline(RuntimeEnvironment.getApplication());
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = proxima(splash, 30);
        if (next == null) throw new AssertionError("a abertura não abriu nenhuma tela");
        Activity tela = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        esperar(3);
        View raiz = tela.getWindow().getDecorView();
        System.out.println("== " + tela.getClass().getSimpleName() + " ==");
        textos(raiz);
        Bitmap foto = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
        raiz.draw(new Canvas(foto));
        try (FileOutputStream out = new FileOutputStream("target/inicio.png")) {
            foto.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("imagem: target/inicio.png");
    }

    private static void textos(View v) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) textos(((ViewGroup) v).getChildAt(i));
        }
    }
}
