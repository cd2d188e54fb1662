/*
 * Decides whether the device has an active subscription and whether its plan is the complete one.
 * `verificar` queries two server routes on a background thread, picks the better answer and caches
 * it in preferences. `exigir` and `liberado` read only that cache, applying the expiry time
 * locally. When access is denied, a styled popup leads to the plans screen. Server responses are
 * read leniently: plain text, or JSON whose fields may sit at the top level or under
 * `dados`/`data`, with several alternative key names.
 */
package com.PeldaRex.stream;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Controle central de assinatura do modelo: basic e premium.
 *
 * Endpoints:
 *  - GET /xtream/assinatura.php?rota=validade&id=...
 *  - GET /xtream/planos.php?rota=validade&device_id=...
 */
final class Assinatura {

    private static final String PREFS = "assinatura";
    private static final String DOMINIO_PADRAO = "https://assinatura.example";
    private static final String ROTA = "/xtream/assinatura.php";
    private static final String TOKEN = "TOKEN_PLACEHOLDER";

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs the two requests one after the other, so concurrent `verificar` calls
     * never overlap their work.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    /**
     * This holds the popup currently on screen, so the popup is not opened twice.
     */
    private static Dialog popup;

    private Assinatura() {}

    interface Callback {
        void aoTerminar(Estado estado);
    }

    static final class Estado {
        boolean ativo;
        boolean completo;
        String plano = "";
        long expiraMs;
        String mensagem = "";
        String link = "";
        String pix = "";
        /**
         * This is true only when the response named a plan or a complete flag; otherwise
         * `verificar` keeps the cached plan data.
         */
        boolean planoConhecido;
        /**
         * This is set only on the fallback path of `verificar`, when the cached state is returned
         * in place of a server answer.
         */
        boolean semRede;
    }

    /**
     * The saved server address falls back to the default domain when it is blank. Trailing slashes
     * are stripped so that appending a route never produces a double slash.
     */
    static String dominio(Context contexto) {
        String servidor = contexto.getApplicationContext()
                .getSharedPreferences("server", Context.MODE_PRIVATE)
                .getString("serv", "");
        if (servidor == null || servidor.trim().isEmpty()) servidor = DOMINIO_PADRAO;
        servidor = servidor.trim();
        while (servidor.endsWith("/")) servidor = servidor.substring(0, servidor.length() - 1);
        return servidor;
    }

    static String androidId(Context contexto) {
        String id = Settings.Secure.getString(contexto.getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    private static String enc(String texto) {
        try {
            return URLEncoder.encode(texto, "UTF-8");
        } catch (Exception ignored) {
            return texto;
        }
    }

    static String urlPlanos(Context contexto) {
        return dominio(contexto) + "/xtream/planos.php";
    }

    /**
     * The device id is captured on the calling thread. The callback is posted back to the main
     * thread, so it can touch views.
     */
    static void verificar(Context contexto, Callback retorno) {
        Context app = contexto.getApplicationContext();
        String id = androidId(app);
        String listaUrl = urlPlanos(app) + "?rota=validade&device_id=" + enc(id);
        String valUrl = dominio(app) + ROTA + "?rota=validade&id=" + enc(id);
        IO.execute(() -> {
            Estado de_planos = consultar(listaUrl, null);
            Estado de_assinatura = consultar(valUrl, TOKEN);
            Estado res = melhor(de_planos, de_assinatura);
            Estado atual = atual(app);
            // If both queries fail, `res` is null. If one fails and the other reports inactive,
            // the inactive answer is not trusted either. In both cases the cached state is kept,
            // so a network outage never revokes access.
            if (res == null || (!res.ativo && (de_planos == null || de_assinatura == null))) {
                // Falha de consulta não bloqueia: mantém o estado salvo.
                atual.semRede = true;
                atual.mensagem = "Não foi possível conectar ao servidor.";
                res = atual;
            } else {
                // An active answer without plan information inherits the plan and the complete
                // flag from the cache instead of wiping them.
                if (res.ativo && !res.planoConhecido) {
                    res.plano = atual.plano;
                    res.completo = atual.completo;
                }
                salvar(app, res);
            }
            final Estado fim = res;
            if (retorno != null) MAIN.post(() -> retorno.aoTerminar(fim));
        });
    }

    private static Estado consultar(String url, String token) {
        try {
            return interpretar(Http.get(url, token));
        } catch (Exception e) {
            // Só um 404 real prova ausência de assinatura; demais falhas não autorizam bloqueio.
            return "HTTP 404".equals(e.getMessage()) ? new Estado() : null;
        }
    }

    /**
     * An active answer beats an inactive one. When both are equally active, a complete `b` beats
     * an incomplete `a`; otherwise `a`, the plans route, wins.
     */
    private static Estado melhor(Estado a, Estado b) {
        if (a == null) return b;
        if (b == null) return a;
        if (a.ativo != b.ativo) return a.ativo ? a : b;
        if (b.completo && !a.completo) return b;
        return a;
    }

    private static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void salvar(Context contexto, Estado estado) {
        sp(contexto).edit()
                .putBoolean("ativo", estado.ativo)
                .putBoolean("completo", estado.completo)
                .putString("plano", estado.plano)
                .putLong("expira", estado.expiraMs)
                .apply();
    }

    /**
     * This reads only the cache, without touching the network. An expiry time already in the past
     * turns `ativo` off even if the server last said active, and an expiry of 0 means no limit.
     */
    static Estado atual(Context contexto) {
        SharedPreferences p = sp(contexto);
        Estado estado = new Estado();
        estado.ativo = p.getBoolean("ativo", false);
        estado.completo = p.getBoolean("completo", false);
        estado.plano = p.getString("plano", "");
        estado.expiraMs = p.getLong("expira", 0L);
        if (estado.expiraMs > 0 && System.currentTimeMillis() >= estado.expiraMs) {
            estado.ativo = false;
        }
        return estado;
    }

    static boolean liberado(Context contexto, boolean completo) {
        Estado estado = atual(contexto);
        // With `completo` false, any active plan passes. With true, the plan must also be
        // complete.
        return estado.ativo && (!completo || estado.completo);
    }

    /**
     * It returns true when access is allowed; otherwise it shows the popup and returns false, so
     * callers run their action only on true.
     */
    static boolean exigir(Activity activity, boolean completo) {
        if (liberado(activity, completo)) return true;
        mostrarPopup(activity, completo);
        return false;
    }

    static void negar(Activity activity, boolean completo) {
        abrirPlanos(activity);
    }

    private static void mostrarPopup(Activity activity, boolean completo) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // A popup that is still open is reused instead of stacking a second dialog.
        if (popup != null && popup.isShowing()) return;

        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_assinatura);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.75f);
            float density = activity.getResources().getDisplayMetrics().density;
            // The width is the screen width minus 48 dp, capped at 380 dp. For example, at density
            // 2 on a 1080 px screen, min(1080 − 96, 760) gives 760 px.
            int largura = Math.min(activity.getResources().getDisplayMetrics().widthPixels - Math.round(48 * density),
                    Math.round(380 * density));
            window.setLayout(largura, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        TextView subtitulo = dialog.findViewById(R.id.assinaturaSubtitulo);
        TextView titulo = dialog.findViewById(R.id.assinaturaTitulo);
        TextView botao = dialog.findViewById(R.id.assinaturaBotaoTexto);
        // An active user who was blocked only for lacking the complete plan sees the upgrade
        // wording instead of the generic one.
        boolean tem_basic = completo && atual(activity).ativo;
        String inicio = tem_basic ? "Libere " : "Assista ";
        String fim = tem_basic ? "tudo agora!" : "sem limites!";
        if (tem_basic) subtitulo.setText("Canais ao vivo e futebol");
        SpannableString frase = new SpannableString(inicio + fim);
        frase.setSpan(new ForegroundColorSpan(Color.parseColor("#2BFF5A")), inicio.length(), frase.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        titulo.setText(frase);

        try {
            Typeface outfit = Typeface.createFromAsset(activity.getAssets(), "fonts/outfitbold.ttf");
            titulo.setTypeface(outfit);
            botao.setTypeface(outfit);
        } catch (Exception ignored) {}

        dialog.findViewById(R.id.assinaturaVerPlanos).setOnClickListener(v -> {
            dialog.dismiss();
            abrirPlanos(activity);
        });
        dialog.findViewById(R.id.assinaturaAgoraNao).setOnClickListener(v -> dialog.dismiss());
        // The dialog clears the static reference only if it is still the current popup, so a newer
        // dialog is not forgotten.
        dialog.setOnDismissListener(iface -> {
            if (popup == dialog) popup = null;
        });
        popup = dialog;
        // The card views exist only after the content is set, and the entrance animation runs
        // after `show` so it is visible.
        dialog.show();

        View card = dialog.findViewById(R.id.assinaturaCard);
        card.setAlpha(0f);
        card.setScaleX(.92f);
        card.setScaleY(.92f);
        card.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(180).start();
    }

    static void abrirPlanos(Context contexto) {
        Intent intent = new Intent(contexto, PlanosActivity.class);
        // Starting an activity from a non-activity context requires a new task.
        if (!(contexto instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        contexto.startActivity(intent);
    }

    static String dataBr(long tempoMs) {
        return new SimpleDateFormat("dd/MM/yyyy", new Locale("pt", "BR")).format(new Date(tempoMs));
    }

    /* ======================================================================
     * LEITURA TOLERANTE (tolera nomes trocados/aninhados)
     * ====================================================================== */

    private static final String[] FORMATOS = {
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "dd/MM/yyyy HH:mm:ss",
            "dd/MM/yyyy HH:mm",
            "yyyy-MM-dd",
            "dd/MM/yyyy"
    };

    /**
     * Any text that fails to parse as a JSON object is treated as a plain status word.
     */
    private static Estado interpretar(String raw) {
        Estado estado = new Estado();
        String texto = raw == null ? "" : raw.trim();
        JSONObject json = null;
        try { json = new JSONObject(texto); } catch (Exception ignored) {}
        if (json == null) {
            estado.mensagem = texto;
            String leve = texto.toLowerCase(Locale.ROOT);
            // For example, "OK" gives active and complete, while any other word, such as an error
            // text, gives inactive and is kept as the message.
            estado.ativo = leve.equals("ativo") || leve.equals("ativa")
                    || leve.equals("ok") || leve.equals("true");
            estado.completo = estado.ativo;
            return estado;
        }

        JSONObject dados = json.optJSONObject("dados");
        if (dados == null) dados = json.optJSONObject("data");

        estado.mensagem = txt(json, dados, "mensagem", "message", "msg", "erro", "error");
        estado.link = txt(json, dados, "link", "url", "checkout", "pagamento", "payment_url", "init_point");
        // A link that does not start with "http" is discarded, leaving it empty.
        if (!estado.link.startsWith("http")) estado.link = "";
        estado.pix = txt(json, dados, "pix", "copia_e_cola", "copia_cola", "qr_code", "qrcode", "brcode");
        estado.plano = txt(json, dados, "plano", "plan", "nome_plano", "tipo");

        String textoData = txt(json, dados, "validade", "expira_em", "expira", "vencimento",
                "expires_at", "expires", "data_fim", "fim");
        estado.expiraMs = data(textoData);
        // When no date is found, a day count is used instead. For example, "3" gives now plus 3 ×
        // 86,400,000 = 259,200,000 ms.
        if (estado.expiraMs == 0) {
            long dias = (long) num(txt(json, dados, "dias_restantes", "dias", "restam", "days"));
            if (dias > 0) estado.expiraMs = System.currentTimeMillis() + dias * 86400000L;
        }

        String status = txt(json, dados, "status", "ativo", "ativa", "active", "assinatura_ativa", "situacao")
                .toLowerCase(Locale.ROOT);
        // An explicit status field decides the result by matching one of the listed words, and any
        // other value means inactive. Without it, activity follows the expiry time, so no date at
        // all means inactive.
        if (!status.isEmpty()) {
            estado.ativo = status.equals("1") || status.equals("true") || status.equals("ativo")
                    || status.equals("ativa") || status.equals("active") || status.equals("ok")
                    || status.equals("valido") || status.equals("válido")
                    || status.equals("pago") || status.equals("paid")
                    || status.equals("success") || status.equals("sucesso");
        } else {
            estado.ativo = estado.expiraMs > System.currentTimeMillis();
        }
        // A past expiry overrides even an explicit active status.
        if (estado.expiraMs > 0 && System.currentTimeMillis() >= estado.expiraMs) estado.ativo = false;

        String completo = txt(json, dados, "completo", "canais", "full", "tudo").toLowerCase(Locale.ROOT);
        // The complete field takes priority. Otherwise the plan name is checked: any
        // "basic"/"básic" or "filmes" makes it not complete, and otherwise one of the listed words
        // is needed. For example, "Trimestral" contains "tri" and counts as complete, while
        // "Filmes Mensal" does not.
        estado.planoConhecido = !completo.isEmpty() || !estado.plano.isEmpty();
        if (!completo.isEmpty()) {
            estado.completo = completo.equals("1") || completo.equals("true");
        } else {
            String plano = estado.plano.toLowerCase(Locale.ROOT);
            estado.completo = !plano.contains("basic") && !plano.contains("básic")
                    && !plano.contains("filmes")
                    && (plano.contains("mensal") || plano.contains("complet")
                        || plano.contains("tri") || plano.contains("anual")
                        || plano.contains("tudo") || plano.contains("full")
                        || plano.contains("premium"));
        }
        return estado;
    }

    /**
     * Keys are tried in the order given. For each key the top-level object is checked before the
     * nested one, and the first non-empty value wins.
     */
    private static String txt(JSONObject a, JSONObject b, String... chaves) {
        for (String chave : chaves) {
            String valor = Http.str(a, chave);
            if (valor.isEmpty() && b != null) valor = Http.str(b, chave);
            if (!valor.isEmpty()) return valor;
        }
        return "";
    }

    private static double num(String texto) {
        try {
            return Double.parseDouble(texto.trim());
        } catch (Exception ignored) {
            return 0;
        }
    }

    private static long data(String texto) {
        if (texto == null || texto.isEmpty()) return 0;
        String limpo = texto.trim();
        // A value of 9 to 13 digits is taken as an epoch timestamp. Values below 100,000,000,000
        // are read as seconds, so 1234567890 becomes 1,234,567,890,000 ms.
        if (limpo.matches("\\d{9,13}")) {
            long valor = Long.parseLong(limpo);
            return valor < 100000000000L ? valor * 1000L : valor;
        }
        for (String formato : FORMATOS) {
            try {
                SimpleDateFormat formatador = new SimpleDateFormat(formato, Locale.US);
                // Strict parsing stops a pattern from accepting text meant for another one, so the
                // list order decides which format matches.
                formatador.setLenient(false);
                Date date = formatador.parse(limpo);
                if (date != null) {
                    long valor = date.getTime();
                    // Data sem hora vale até o fim do dia
                    if (formato.indexOf('H') < 0) valor += 86399999L;
                    return valor;
                }
            } catch (Exception ignored) {}
        }
        return 0;
    }
}
