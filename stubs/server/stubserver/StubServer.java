/*
 * Stand-in for the app's outside servers (catalogue, subscription, live feed, players), which
 * can't be had here. One HTTPS server on 127.0.0.1:443 answers every host the app names
 * (stubs/hosts points them at this machine) from stubs/data/catalogo.json: lists with limite,
 * categories, search, details, channels, games timed against the clock, cover images, media files
 * and the plans page. The subscription answers unpaid (HTTP 404) for every device; only the
 * tests mark a device paid, by a POST to /teste/pagar?id=<device>.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer {

    private static HttpsServer server;
    private static final Set<String> PAGOS = ConcurrentHashMap.newKeySet();
    private static JSONObject dados;

    private StubServer() {}

    public static synchronized void iniciar() throws Exception {
        if (server != null) return;
        String dir = System.getProperty("stub.dir", "stubs");
        dados = new JSONObject(new String(Files.readAllBytes(Paths.get(dir, "data", "catalogo.json")), StandardCharsets.UTF_8));
        char[] senha = "peldarex".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub.p12"))) {
            ks.load(in, senha);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, senha);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (java.net.BindException jaRodando) {
            return; // started by another class loader of this JVM
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.createContext("/", StubServer::atender);
        server.start();
    }

    private static void atender(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            int limite = q.containsKey("limite") ? Integer.parseInt(q.get("limite")) : 1000;
            JSONArray filmes = dados.getJSONArray("filmes"), series = dados.getJSONArray("series");
            if (path.equals("/xtream/filmes/listar")) json(ex, 200, lista(filmes, null, limite, false));
            else if (path.equals("/xtream/series/listar")) json(ex, 200, lista(series, null, limite, false));
            else if (path.equals("/xtream/filmes/ano.php")) json(ex, 200, lista(filmes, null, limite, true));
            else if (path.equals("/xtream/series/ano.php")) json(ex, 200, lista(series, null, limite, true));
            else if (path.equals("/xtream/filmes/list_categoria.php")) json(ex, 200, lista(filmes, q.get("categoria"), limite, false));
            else if (path.equals("/xtream/series/categorias.php")) json(ex, 200, lista(series, q.get("categoria"), limite, false));
            else if (path.equals("/xtream/series/eps_recentes")) json(ex, 200, recentes(series, limite));
            else if (path.equals("/xtream/pesquisar.php")) pesquisar(ex, q.getOrDefault("q", "").trim(), limite);
            else if (path.equals("/xtream/filmes/detalhes.php")) detalhes(ex, filmes, q.get("idtmdb"));
            else if (path.equals("/xtream/series/detalhes.php")) detalhes(ex, series, q.get("idtmdb"));
            else if (path.equals("/api/canais")) json(ex, 200, canais());
            else if (path.equals("/api/jogos")) json(ex, 200, jogos());
            else if (path.equals("/xtream/assinatura.php") || (path.equals("/xtream/planos.php") && q.containsKey("rota")))
                validade(ex, q.getOrDefault("id", q.getOrDefault("device_id", "")));
            else if (path.equals("/teste/pagar") && ex.getRequestMethod().equals("POST")) {
                PAGOS.add(q.get("id"));
                json(ex, 200, new JSONObject().put("pago", q.get("id")));
            }
            else if (path.equals("/xtream/planos.php")) planos(ex, q.getOrDefault("device_id", ""));
            else if (path.startsWith("/capas/")) imagem(ex, path);
            else if (path.startsWith("/media/")) enviar(ex, 200, "audio/wav", wav());
            else if (path.startsWith("/api/player/")) player(ex, path);
            else json(ex, 404, new JSONObject().put("mensagem", "Rota não encontrada"));
        } catch (Exception e) {
            try { json(ex, 500, new JSONObject().put("mensagem", String.valueOf(e))); } catch (Exception ignored) {}
        }
    }

    /** Items of one kind, optionally of one category, newest first when porAno, up to limite. */
    private static JSONArray lista(JSONArray itens, String categoria, int limite, boolean porAno) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < itens.length(); i++) {
            JSONObject o = itens.getJSONObject(i);
            if (categoria == null || o.getString("categoria").equalsIgnoreCase(categoria.trim())) out.add(resumo(o));
        }
        if (porAno) out.sort(Comparator.comparing((JSONObject o) -> o.optString("ano")).reversed());
        return new JSONArray(out.subList(0, Math.min(limite, out.size())));
    }

    /** The list fields of an item: without episodes, with its cover and season count. */
    private static JSONObject resumo(JSONObject o) throws Exception {
        JSONObject r = new JSONObject(o.toString());
        r.put("capa", "https://catalog-mirror.example/capas/" + o.getString("idtmdb") + ".png");
        JSONArray eps = (JSONArray) r.remove("episodios");
        if (eps != null) {
            int temporadas = 0;
            for (int i = 0; i < eps.length(); i++) temporadas = Math.max(temporadas, eps.getJSONObject(i).getInt("temporada"));
            r.put("total_temporadas", temporadas);
        }
        return r;
    }

    /** The last episode of each series, as series cards. */
    private static JSONArray recentes(JSONArray series, int limite) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < series.length() && out.length() < limite; i++) {
            JSONObject s = series.getJSONObject(i);
            JSONArray eps = s.getJSONArray("episodios");
            JSONObject ep = eps.getJSONObject(eps.length() - 1);
            JSONObject r = resumo(s);
            r.put("temporada", ep.getInt("temporada")).put("numero", ep.getInt("numero"));
            out.put(r);
        }
        return out;
    }

    private static void pesquisar(HttpExchange ex, String termo, int limite) throws Exception {
        if (termo.length() < 2) {
            json(ex, 400, new JSONObject().put("mensagem", "Digite pelo menos 2 letras"));
            return;
        }
        JSONArray out = new JSONArray();
        String[] tipos = {"filme", "serie"};
        String[] chaves = {"filmes", "series"};
        for (int t = 0; t < 2; t++) {
            JSONArray itens = dados.getJSONArray(chaves[t]);
            for (int i = 0; i < itens.length() && out.length() < limite; i++) {
                JSONObject o = itens.getJSONObject(i);
                if (o.getString("titulo").toLowerCase(Locale.ROOT).contains(termo.toLowerCase(Locale.ROOT)))
                    out.put(resumo(o).put("tipo", tipos[t]));
            }
        }
        json(ex, 200, out);
    }

    private static void detalhes(HttpExchange ex, JSONArray itens, String id) throws Exception {
        for (int i = 0; i < itens.length(); i++) {
            JSONObject o = itens.getJSONObject(i);
            if (o.getString("idtmdb").equals(id)) {
                JSONObject r = resumo(o);
                if (o.has("episodios")) r.put("episodios", o.getJSONArray("episodios"));
                json(ex, 200, r);
                return;
            }
        }
        json(ex, 404, new JSONObject().put("mensagem", "Título não encontrado"));
    }

    private static JSONArray canais() throws Exception {
        JSONArray canais = dados.getJSONArray("canais"), out = new JSONArray();
        for (int i = 0; i < canais.length(); i++) {
            JSONObject c = new JSONObject(canais.getJSONObject(i).toString());
            out.put(c.put("logo", "https://live-feed.example/capas/" + c.getString("slug") + ".png"));
        }
        return out;
    }

    /** Games with their start time in seconds, counted from now by the data's minutes. */
    private static JSONArray jogos() throws Exception {
        JSONArray jogos = dados.getJSONArray("jogos"), out = new JSONArray();
        long agora = System.currentTimeMillis() / 1000;
        for (int i = 0; i < jogos.length(); i++) {
            JSONObject j = new JSONObject(jogos.getJSONObject(i).toString());
            j.put("inicio_ts", agora - 60L * (Integer) j.remove("minutos_desde_inicio"));
            j.put("capa1", "https://embedprime.lat/capas/" + j.getString("id") + "-1.png");
            j.put("capa2", "https://embedprime.lat/capas/" + j.getString("id") + "-2.png");
            out.put(j);
        }
        return out;
    }

    private static void validade(HttpExchange ex, String id) throws Exception {
        if (!PAGOS.contains(id)) {
            json(ex, 404, new JSONObject().put("mensagem", "Nenhuma assinatura para este aparelho"));
            return;
        }
        long fim = System.currentTimeMillis() / 1000 + 30L * 86400;
        json(ex, 200, new JSONObject().put("status", "ativo").put("plano", "Mensal").put("validade", String.valueOf(fim)));
    }

    private static void planos(HttpExchange ex, String id) throws Exception {
        StringBuilder html = new StringBuilder("<html><body><h1>Planos</h1>");
        String[][] planos = {{"Basico", "14,90"}, {"Mensal", "24,90"}, {"Anual", "199,90"}};
        for (String[] p : planos) {
            String pix = "PIX-" + p[0].toUpperCase(Locale.ROOT) + "-" + id;
            html.append("<p>").append(p[0]).append(" R$ ").append(p[1])
                .append(" <a href=\"peldarex://copiar?t=").append(pix).append("\">Copiar Pix</a></p>");
        }
        html.append("<a href=\"peldarex://ativado\">Já paguei</a> <a href=\"peldarex://fechar\">Fechar</a></body></html>");
        enviar(ex, 200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A live stream answers only a request that carries its player's Origin and Referer. */
    private static void player(HttpExchange ex, String path) throws Exception {
        String origem = ex.getRequestHeaders().getFirst("Origin"), referer = ex.getRequestHeaders().getFirst("Referer");
        String host = "https://" + ex.getRequestHeaders().getFirst("Host");
        if (origem == null || referer == null || !origem.startsWith(host) || !referer.startsWith(host)) {
            json(ex, 403, new JSONObject().put("mensagem", "Origem recusada"));
            return;
        }
        enviar(ex, 200, "audio/wav", wav());
    }

    /** A solid cover whose colour follows its name, so covers tell apart. */
    private static void imagem(HttpExchange ex, String path) throws Exception {
        BufferedImage img = new BufferedImage(60, 90, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((path.hashCode() & 0xFF) / 255f, 0.6f, 0.7f));
        g.fillRect(0, 0, 60, 90);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        enviar(ex, 200, "image/png", out.toByteArray());
    }

    /** One second of silence as 8 kHz, 8-bit mono WAV. */
    private static byte[] wav() {
        int n = 8000;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(n);
        while (b.hasRemaining()) b.put((byte) 128);
        return b.array();
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String par : raw.split("&")) {
            int i = par.indexOf('=');
            if (i > 0) q.put(par.substring(0, i), URLDecoder.decode(par.substring(i + 1), "UTF-8"));
        }
        return q;
    }

    private static void json(HttpExchange ex, int code, Object corpo) throws Exception {
        enviar(ex, code, "application/json; charset=utf-8", corpo.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void enviar(HttpExchange ex, int code, String tipo, byte[] corpo) throws Exception {
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(code, corpo.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(corpo); }
    }
}
