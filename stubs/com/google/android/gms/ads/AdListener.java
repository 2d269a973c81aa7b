// Stand-in for the ad SDK's AdListener, with the callbacks as the screens name them: a() on load,
// b() when the ad is closed.
package com.google.android.gms.ads;

public class AdListener {
    public void a() {
    }

    public void b() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
