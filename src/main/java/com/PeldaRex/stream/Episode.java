/*
 * Builds an episode from a JSON object, filling gaps with defaults and working out a runtime in
 * minutes from whichever of several duration keys holds a usable value. fromJson reads the fields,
 * parseRuntime tries the candidate keys in order, and minutosDe turns each string into minutes.
 * link and key then give the address to play and an identifier for the episode.
 */
package com.PeldaRex.stream;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Single episode inside a season. */
public class Episode {
    public int temporada;
    public int numero;
    public String titulo;
    public String sinopse;
    public String imagem;
    public String playerDub;
    public String playerLeg;
    public String audio;
    public int runtime;

    public static Episode fromJson(JSONObject o) {
        Episode e = new Episode();
        e.temporada = o.optInt("temporada", 1);
        e.numero = o.optInt("numero", 0);
        e.runtime = parseRuntime(o);
        e.titulo = Http.str(o, "titulo");
        // A missing title falls back to the episode number, so numero 3 gives "Episódio 3", and
        // with no numero key it becomes "Episódio 0".
        if (e.titulo.isEmpty()) e.titulo = "Episódio " + e.numero;
        e.sinopse = Http.str(o, "sinopse");
        e.imagem = Http.str(o, "imagem");
        e.playerDub = Http.str(o, "player_dub");
        e.playerLeg = Http.str(o, "player_leg");
        e.audio = Http.str(o, "audio");
        return e;
    }

    /** Varre as chaves de duração conhecidas e converte para minutos inteiros. */
    static int parseRuntime(JSONObject o) {
        String[] keys = {"runtime", "duracao", "duração", "duration", "tempo", "minutos", "run_time"};
        for (String k : keys) {
            // Lower-casing first lets inputs such as "1H 20MIN" match the lowercase "h" pattern in
            // minutosDe.
            String v = Http.str(o, k).toLowerCase();
            if (v.isEmpty()) continue;
            int min = minutosDe(v);
            // A key whose text gives zero minutes, such as "n/a", is skipped so a later key can
            // still supply the runtime; if no key yields a positive value the result is 0.
            if (min > 0) return min;
        }
        return 0;
    }

    /** Aceita "45 min", "1h 20min", "01:15:00", "45:00" ou número puro. */
    private static int minutosDe(String v) {
        // 1) h:mm:ss → horas e minutos; mm:ss → minutos
        Matcher hms = Pattern.compile("^(\\d+):(\\d{1,2})(?::(\\d{1,2}))?$").matcher(v);
        if (hms.find()) {
            int h = Integer.parseInt(hms.group(1));
            int m = Integer.parseInt(hms.group(2));
            // "01:15:00" gives 1*60+15 = 75, while "45:00" has no third group and gives 45;
            // seconds are not added in either form.
            return (hms.group(3) != null) ? (h * 60 + m) : h; // mm:ss → primeiro campo são os minutos
        }
        // 2) "2h 30min" / "2 h"
        Matcher hourMin = Pattern.compile("(\\d+)\\s*h(?:[^\\d]*(\\d+))?").matcher(v);
        if (hourMin.find()) {
            int h = Integer.parseInt(hourMin.group(1));
            // "1h 20min" gives h=1 and m=20, so 80; "2 h" has no second number and gives 120.
            int m = hourMin.group(2) != null ? Integer.parseInt(hourMin.group(2)) : 0;
            return h * 60 + m;
        }
        // 3) número puro: se > 600 assume segundos (dividir por 60)
        Matcher n = Pattern.compile("\\d+").matcher(v);
        if (n.find()) {
            int val = Integer.parseInt(n.group());
            // "3600" is over 600 and gives 3600/60 = 60, and "2700" gives 45, while "90" stays 90
            // minutes.
            return val > 600 ? Math.round(val / 60f) : val;
        }
        return 0;
    }

    /**
     * The dubbed player wins whenever it is non-empty; the subtitled one is returned only when
     * playerDub is empty.
     */
    public String link() { return playerDub.isEmpty() ? playerLeg : playerDub; }

    /**
     * For id "123", season 2 and episode 5 this gives "123_2_5".
     */
    public String key(String id) { return id + "_" + temporada + "_" + numero; }
}
