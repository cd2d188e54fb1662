/*
 * Checks the Play Store for a newer version of the app and runs the in-app update flow. The flow
 * is flexible by default and immediate when `OBRIGATORIA` is set. A listener watches the install
 * state, and once the download finishes a bar is added at the bottom of the screen whose button
 * installs the update and restarts the app. The instance must be built during activity creation,
 * because it registers an activity-result launcher. After that, `verificar` runs once, `onResume`
 * runs on every resume, and `onDestroy` removes the listener.
 */
package com.PeldaRex.stream;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

public class AtualizacaoPlay {

    private static final String TAG = "AtualizacaoPlay";
    // true = tela CHEIA bloqueante (para forçar update). false = barra discreta só no DOWNLOADED.
    private static final boolean OBRIGATORIA = false;

    public static AtualizacaoPlay atual;

    private final ComponentActivity activity;
    private final AppUpdateManager gerenciador;
    private final ActivityResultLauncher<IntentSenderRequest> launcher;
    private final InstallStateUpdatedListener ouvinte;

    /**
     * This holds the restart bar once it is added. A non-null value stops the bar from being
     * inflated again.
     */
    private View barra;

    public AtualizacaoPlay(ComponentActivity activity) {
        this.activity = activity;
        this.gerenciador = AppUpdateManagerFactory.create(activity);

        // Activity-result launchers must be registered before the activity starts, which is why
        // this happens in the constructor. The result is only logged.
        this.launcher = activity.registerForActivityResult(
                new ActivityResultContracts.StartIntentSenderForResult(),
                result -> {
                    if (result.getResultCode() != Activity.RESULT_OK) {
                        Log.d(TAG, "Atualização cancelada ou falhou: " + result.getResultCode());
                    }
                });

        // Flexible updates download in the background, and this listener catches the moment the
        // download completes.
        this.ouvinte = state -> {
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                mostrarBarraReiniciar();
            }
        };
        gerenciador.registerListener(ouvinte);
    }

    /** Chame uma vez na inicialização. */
    public void verificar() {
        gerenciador.getAppUpdateInfo()
                .addOnSuccessListener(info -> {
                    Log.d(TAG, "Disponibilidade: " + info.updateAvailability()
                            + " | versionCode na loja: " + info.availableVersionCode());
                    // já baixada: mostra a barra para reiniciar
                    if (info.installStatus() == InstallStatus.DOWNLOADED) {
                        mostrarBarraReiniciar();
                        return;
                    }
                    if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                        iniciar(info, OBRIGATORIA
                                ? AppUpdateType.IMMEDIATE : AppUpdateType.FLEXIBLE);
                    }
                })
                .addOnFailureListener(e -> Log.w(TAG, "Falha ao verificar atualização", e));
    }

    /** Chame no onResume(): retoma um update on-demand iniciado e mostra a barra se já baixou. */
    public void onResume() {
        gerenciador.getAppUpdateInfo().addOnSuccessListener(info -> {
            // This covers a download that finished while the activity was in the background and
            // the listener could not show the bar.
            if (info.installStatus() == InstallStatus.DOWNLOADED) {
                mostrarBarraReiniciar();
            } else if (OBRIGATORIA
                    && info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                iniciar(info, AppUpdateType.IMMEDIATE);
            }
        });
    }

    /** Chame no onDestroy(). */
    public void onDestroy() {
        // Without unregistering, the manager would keep a reference to the listener and, through
        // it, to the destroyed activity.
        gerenciador.unregisterListener(ouvinte);
    }

    private void iniciar(AppUpdateInfo info, int tipo) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // Play may refuse a flow type for a given update, so the request is checked first.
        if (!info.isUpdateTypeAllowed(tipo)) {
            Log.w(TAG, "Tipo de atualização não permitido: " + tipo);
            return;
        }
        gerenciador.startUpdateFlowForResult(info, launcher,
                AppUpdateOptions.newBuilder(tipo).build());
    }

    private void mostrarBarraReiniciar() {
        if (barra != null || activity.isFinishing() || activity.isDestroyed()) return;
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The bar is inflated without attaching to the parent, so that it can be added with
        // bottom-gravity layout parameters.
        barra = activity.getLayoutInflater().inflate(R.layout.barra_atualizacao, content, false);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        content.addView(barra, lp);
        View btn = barra.findViewById(R.id.btnReiniciar);
        btn.setOnClickListener(v -> gerenciador.completeUpdate()); // instala e reinicia o app
        // The button takes focus so that it can be reached without touch, such as with a remote
        // control.
        btn.requestFocus();
    }
}
