package com.google.ads;

import android.app.Activity;
import android.view.View;

/**
 * Stand-in for the old AdMob SDK's banner view (an ad service that can't be had here): an empty
 * view that shows nothing and loads no ad, so the screens that place a banner run.
 */
public class AdView extends View {

    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
        setVisibility(GONE);
    }

    public void loadAd(AdRequest adRequest) {
    }
}
