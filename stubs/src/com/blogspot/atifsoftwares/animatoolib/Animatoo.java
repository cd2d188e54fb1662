/*
 * Stand-in for the Animatoo library, which no registry serves: animateInAndOut sets Android's own
 * fade transition on the activity.
 */
package com.blogspot.atifsoftwares.animatoolib;

import android.app.Activity;
import android.content.Context;

public class Animatoo {
    public static void animateInAndOut(Context context) {
        ((Activity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
