// Stand-in for the ad service's banner, which no registry here serves: a plain view that takes
// ad requests and, with no network, never fills them.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private boolean loading;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        loading = true;
    }

    public boolean isLoading() {
        return loading;
    }
}
