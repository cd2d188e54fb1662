/*
 * Shows a single app-open ad with a cooldown between showings, tracking progress in static flags
 * shared by every caller. `carregarEExibir` checks the activity, the flags and the cooldown, then
 * loads the ad. The load callback shows the ad at once, and the full-screen callbacks clear
 * `isShowingAd` and record when the ad appeared.
 */
package com.PeldaRex.stream;

import android.app.Activity;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

public class AppOpenAdManager {

    /**
     * Shared by all activities, these flags stop a second load or a second ad from starting while
     * one is already in progress.
     */
    static boolean isLoadingAd = false;
    static boolean isShowingAd = false;
    /**
     * Zero means no ad has been shown yet in this process, so the first call skips the cooldown
     * check.
     */
    static long ultimoAnuncio = 0;

    /**
     * This is compared with `elapsedRealtime` milliseconds, so 1,000,000 ms gives the 1000
     * seconds.
     */
    private static final long INTERVALO_ANUNCIO = 1000000; // 1000 segundos
    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    public static void carregarEExibir(Activity activity) {
        if (!atividadeValida(activity) || isLoadingAd || isShowingAd) return;

        long agora = SystemClock.elapsedRealtime();
        // For example, an ad shown at 5,000 ms blocks every call until `agora` reaches 1,005,000
        // ms.
        if (ultimoAnuncio != 0 && (agora - ultimoAnuncio) < INTERVALO_ANUNCIO) {
            return;
        }

        isLoadingAd = true;

        AppOpenAd.load(
                activity,
                AD_UNIT_ID,
                new AdRequest.Builder().build(),
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull AppOpenAd anuncio) {
                        isLoadingAd = false;
                        // The activity may have finished while the ad loaded, so the loaded ad is
                        // dropped without being shown.
                        if (!atividadeValida(activity) || isShowingAd) return;

                        isShowingAd = true;
                        anuncio.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdShowedFullScreenContent() {
                                // The cooldown starts only when the ad actually appears, so an ad
                                // that fails to show does not delay the next attempt.
                                ultimoAnuncio = SystemClock.elapsedRealtime();
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                isShowingAd = false;
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                isShowingAd = false;
                            }

                            @Override
                            public void onAdClicked() {
                            }
                        });
                        anuncio.show(activity);
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        isLoadingAd = false; // ignora falha
                    }
                }
        );
    }

    /**
     * A null, finishing or destroyed activity cannot host a full-screen ad.
     */
    static boolean atividadeValida(Activity activity) {
        if (activity == null) return false;
        if (activity.isFinishing()) return false;
        return !activity.isDestroyed();
    }
}
