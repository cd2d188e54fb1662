/*
 * Covers the subscription flow. verificar turns the callback-based Assinatura.verificar into a
 * call that returns the result. The first test shows the gate dialog from a screen and opens the
 * plans page. It then drives that page's WebViewClient with its copy, activate and close links,
 * and checks the stored plan. The second test checks that a failed check keeps a paid state saved
 * earlier.
 */
package com.PeldaRex.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** J15: the subscription check, the gate popup and the plans page's peldarex:// actions. */
public class SubscriptionTest extends AppTest {

    private Assinatura.Estado verificar() throws Exception {
        // A one-element array lets the lambda hand back the result, since a local captured by a
        // lambda must be effectively final.
        Assinatura.Estado[] fim = {null};
        Assinatura.verificar(app, e -> fim[0] = e);
        ate(() -> fim[0] != null);
        return fim[0];
    }

    @Test
    public void noSubscriptionGatesThePlansPageCopiesPixAndActivates() throws Exception {
        Assinatura.Estado e = verificar();
        assertFalse(e.ativo || e.semRede);
        FavoritesActivity tela = abrir(FavoritesActivity.class, new Intent(app, FavoritesActivity.class));
        // With no subscription, exigir returns false and shows the gate dialog whose plans button
        // is tapped next.
        assertFalse(Assinatura.exigir(tela, false));
        ShadowDialog.getLatestDialog().findViewById(R.id.assinaturaVerPlanos).performClick();
        Intent i = aberta(tela);
        assertEquals(PlanosActivity.class.getName(), i.getComponent().getClassName());

        PlanosActivity planos = abrir(PlanosActivity.class, i);
        WebView web = planos.findViewById(R.id.web_planos);
        String pagina = shadowOf(web).getLastLoadedUrl();
        assertEquals("https://catalog-mirror.example/xtream/planos.php?device_id=" + aparelho, pagina);
        WebViewClient cliente = shadowOf(web).getWebViewClient();
        Matcher pix = Pattern.compile("peldarex://copiar\\?t=[^\"]+").matcher(Http.get(pagina, null));
        assertTrue(pix.find());
        // The plans page itself must load in the WebView, while a copy link is intercepted by the
        // app.
        assertFalse(cliente.shouldOverrideUrlLoading(web, pagina));
        assertTrue(cliente.shouldOverrideUrlLoading(web, pix.group()));
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // substring(20) drops the 20-character link prefix up to and including "t=", leaving the
        // Pix code that must reach the clipboard.
        assertEquals(pix.group().substring(20), cm.getPrimaryClip().getItemAt(0).getText().toString());

        // marcarPago returns the HTTP status, and 200 means the device now counts as paid for the
        // recheck that the activation link triggers.
        assertEquals(200, marcarPago());
        cliente.shouldOverrideUrlLoading(web, "peldarex://ativado");
        // The recheck after activation finishes later, so the test waits for the activity to
        // finish.
        ate(planos::isFinishing);
        assertTrue(planos.isFinishing());
        assertTrue(Assinatura.liberado(app, true));
        assertEquals("Mensal", Assinatura.atual(app).plano);

        PlanosActivity outra = abrir(PlanosActivity.class, i);
        WebView outraWeb = outra.findViewById(R.id.web_planos);
        // The close link must finish the activity at once, with no wait.
        shadowOf(outraWeb).getWebViewClient().shouldOverrideUrlLoading(outraWeb, "peldarex://fechar");
        assertTrue(outra.isFinishing());
    }

    @Test
    public void aFailedCheckKeepsTheSavedSubscription() throws Exception {
        pagar();
        // After pagar, an unreachable server makes the check fail. The result must flag semRede
        // yet keep ativo from the saved state.
        app.getSharedPreferences("server", 0).edit().putString("serv", "https://fora-do-ar.example").commit();
        Assinatura.Estado e = verificar();
        assertTrue(e.semRede && e.ativo);
        assertTrue(Assinatura.liberado(app, true));
    }
}
