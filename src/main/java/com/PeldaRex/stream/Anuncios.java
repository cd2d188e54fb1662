package com.PeldaRex.stream;

import android.app.Activity;

/**
 * Controle de acesso antes do player e do download:
 *  - antesDoPlayer/Download → executa a ação só com assinatura ativa; caso contrário mostra o popup.
 */
final class Anuncios {

    private Anuncios() {}

    /** Libera a abertura do player somente com assinatura ativa. */
    static void antesDoPlayer(Activity activity, Runnable onDepois) {
        if (Assinatura.exigir(activity, false)) onDepois.run();
    }

    /** Libera o início do download somente com assinatura ativa. */
    static void antesDoDownload(Activity activity, Runnable onDepois) {
        if (Assinatura.exigir(activity, false)) onDepois.run();
    }
}
