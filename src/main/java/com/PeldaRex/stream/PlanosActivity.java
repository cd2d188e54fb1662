package com.PeldaRex.stream;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

/** Tela de planos/assinatura. Um indicador de carregamento fica visível enquanto a
 *  página carrega; em caso de erro a página é trocada pela tela de erro. */
public class PlanosActivity extends AppCompatActivity {

    private WebView web;
    private View carregando;
    private View erro;
    /**
     * Set by mostrarErro and cleared when a new page starts; onPageFinished reads it so a failed
     * load keeps the error panel up instead of showing the WebView again.
     */
    private boolean falhou;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.planos);
        getWindow().setStatusBarColor(0xFF0D1418);
        getWindow().setNavigationBarColor(0xFF0D1418);

        web = findViewById(R.id.web_planos);
        carregando = findViewById(R.id.progresso_planos);
        erro = findViewById(R.id.erro_planos);
        // Runs after the three views are found, because the client callbacks installed there use
        // carregando, erro and web.
        configurarWebView();

        findViewById(R.id.btn_recarregar).setOnClickListener(v -> abrir());
        findViewById(R.id.btn_fechar_erro).setOnClickListener(v -> finish());

        // The callback is always enabled, so every back press goes to voltar instead of closing
        // the activity directly.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { voltar(); }
        });

        abrir();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configurarWebView() {
        web.setBackgroundColor(0xFF0D1418);
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        web.setVerticalScrollBarEnabled(false);
        web.setHorizontalScrollBarEnabled(false);
        web.setOnLongClickListener(v -> true); // sem seleção de texto

        // Aceita cookies de terceiros na página de planos.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);

        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setTextZoom(100);                 // ignora o tamanho de fonte do sistema
        ws.setAllowFileAccess(false);
        ws.setUserAgentString(ws.getUserAgentString() + " PeldaRexApp");

        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load the URL itself; true means the link was
                // consumed here.
                return tratarLink(Uri.parse(url));
            }
            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                falhou = false;
                carregando.setVisibility(View.VISIBLE);
            }
            @Override public void onPageFinished(WebView view, String url) {
                carregando.setVisibility(View.GONE);
                // If an error arrived during this load, the error panel stays visible and the
                // WebView stays hidden.
                if (!falhou) { erro.setVisibility(View.GONE); web.setVisibility(View.VISIBLE); }
            }
            @Override public void onReceivedError(WebView view, int code, String desc, String failingUrl) {
                mostrarErro();
            }
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest req, WebResourceResponse resp) {
                // Only HTTP errors on the top-level page show the error panel; failing
                // sub-resources are ignored.
                if (req.isForMainFrame()) mostrarErro();
            }
        });
    }

    /** Carrega o site com o device_id na URL. */
    private void abrir() {
        erro.setVisibility(View.GONE);
        // The Android ID is URL-encoded and appended after ?, so it arrives as the device_id query
        // parameter.
        web.loadUrl(Assinatura.urlPlanos(this) + "?device_id=" + Uri.encode(Assinatura.androidId(this)));
    }

    private void mostrarErro() {
        falhou = true;
        // Hides the page content while the error panel is shown; onPageFinished makes it visible
        // again after a clean load.
        web.setVisibility(View.INVISIBLE);
        carregando.setVisibility(View.GONE);
        erro.setVisibility(View.VISIBLE);
    }

    /** HTTP(S) fica no WebView; peldarex:// é tratado aqui; outros esquemas abrem fora do app. */
    private boolean tratarLink(Uri uri) {
        String scheme = uri.getScheme();
        if ("https".equals(scheme) || "http".equals(scheme)) return false;
        if ("peldarex".equals(scheme)) {
            String host = uri.getHost();
            if ("fechar".equals(host)) {
                finish();
            } else if ("ativado".equals(host)) {
                // Pagamento ativado: verifica a assinatura e fecha a tela.
                Assinatura.verificar(this, ok -> finish());
            } else if ("copiar".equals(host)) {
                // Copia o código Pix enviado no parâmetro ?t= para o clipboard.
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // If the t parameter is absent or no clipboard service is returned, nothing is
                // copied.
                String code = uri.getQueryParameter("t");
                if (cm != null && code != null) {
                    cm.setPrimaryClip(ClipData.newPlainText("Pix", code));
                }
            }
            return true;
        }
        // Any other scheme, or a URI with no scheme, is offered to other apps; if none can handle
        // it the exception is swallowed and the WebView still does not navigate.
        try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (Exception ignored) {}
        return true;
    }

    /** Voltar dentro do fluxo de planos:
     *   - no checkout do livepix.gg, recarrega a página de planos;
     *   - fora dele, chama wxBack() do site, se existir; a activity só fecha
     *     quando o site não tratar o voltar. */
    private void voltar() {
        String url = web.getUrl();
        if (url != null && url.contains("checkout.livepix.gg")) {
            abrir(); // volta pra tela de assinatura do site
            return;
        }
        // The script yields true only when the page defines wxBack and it returns true; a missing
        // function, false or an undefined result finishes the activity. The callback runs
        // asynchronously, after voltar has returned.
        web.evaluateJavascript("typeof wxBack==='function'&&wxBack()", r -> {
            if (!"true".equals(r)) finish();
        });
    }

    @Override protected void onDestroy() {
        // Stops any pending load and releases the WebView before the activity is torn down.
        if (web != null) { web.stopLoading(); web.destroy(); }
        super.onDestroy();
    }
}
