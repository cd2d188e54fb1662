/*
 * Stand-in for Google Mobile Ads' AdError (an ad service, not rebuilt).
 */
package com.google.android.gms.ads;

public class AdError {}
