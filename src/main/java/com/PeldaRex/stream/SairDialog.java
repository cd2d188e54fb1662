/*
 * Shows one exit-confirmation dialog over an activity. Continue only dismisses it, while confirm
 * dismisses it and calls finishAffinity. A static field holds the dialog while it is showing, so
 * repeated calls for the same activity do nothing, and the dismiss listener clears that field.
 */
package com.PeldaRex.stream;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

final class SairDialog {

    private static Dialog popup; // evita abrir o popup duas vezes

    private SairDialog() {}

    static void mostrar(Activity activity) {
        // No dialog is attached to an activity that is finishing or already destroyed.
        if (activity.isFinishing()) return;
        if (activity.isDestroyed()) return;
        // A dialog left showing by a destroyed activity, as on a rotation, does not count.
        if (popup != null && popup.isShowing() && popup.getOwnerActivity() == activity) return;

        Dialog dlg = new Dialog(activity);
        dlg.setOwnerActivity(activity);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.dialog_sair);
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(true);

        Window w = dlg.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(0x00000000)); // deixa o card/bordas aparecerem
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            w.setDimAmount(0.75f);
            // Largura até 380dp, deixando 48dp de margem no total.
            float dens = activity.getResources().getDisplayMetrics().density;
            int maxW = Math.round(380 * dens);
            int marg = Math.round(48 * dens);
            int tela = activity.getResources().getDisplayMetrics().widthPixels;
            // Example: at density 2 on a 1080 px wide screen, min(984, 760) gives 760 px; on a 720
            // px screen it gives 624 px.
            w.setLayout(Math.min(tela - marg, maxW),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Título com "sair?" em verde.
        TextView titulo = dlg.findViewById(R.id.sairTitulo);
        TextView btnContinuar = dlg.findViewById(R.id.sairContinuarTexto);
        SpannableString txt = new SpannableString("Quer mesmo sair?");
        // Index 11 is where sair? starts in this text, so changing the sentence means moving the
        // span start.
        txt.setSpan(new ForegroundColorSpan(0xFF2BFF5A), 11, txt.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        titulo.setText(txt);

        // Fonte Outfit Bold no título e no texto do botão Continuar.
        try {
            // If the font asset fails to load, both views keep their default typeface.
            Typeface outfit = Typeface.createFromAsset(activity.getAssets(), "fonts/outfitbold.ttf");
            titulo.setTypeface(outfit);
            btnContinuar.setTypeface(outfit);
        } catch (Exception ignored) {}

        dlg.findViewById(R.id.sairContinuar).setOnClickListener(v -> dlg.dismiss());
        dlg.findViewById(R.id.sairConfirmar).setOnClickListener(v -> {
            dlg.dismiss();
            activity.finishAffinity();
        });
        // Clears the guard only while it still points to this dialog.
        dlg.setOnDismissListener(d -> { if (popup == dlg) popup = null; });

        popup = dlg;
        dlg.show();

        // After show, the card fades in and grows from 92% to full size over 180 ms.
        View box = dlg.findViewById(R.id.sairCard);
        box.setAlpha(0f);
        box.setScaleX(0.92f);
        box.setScaleY(0.92f);
        box.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(180).start();
    }
}
