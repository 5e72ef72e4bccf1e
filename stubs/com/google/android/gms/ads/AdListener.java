// Stand-in for the ads service's ad listener (no ads service can be reached here).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
