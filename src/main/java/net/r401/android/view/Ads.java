/*
 * Offers a screen show, pause and resume calls for an ad banner, built from the inflater,
 * container and view of that screen.
 */
package net.r401.android.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the ad banner: the ad service is not rebuilt here, so this shows no ad and its
 * calls do nothing.
 */
public class Ads {
    public Ads(LayoutInflater inflater, ViewGroup container, View view) {
    }

    public void showAd(Context context, boolean force) {
    }

    public void pauseAds() {
    }

    public void resumeAds() {
    }
}
