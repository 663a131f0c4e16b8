// Stand-in for the app maker's channel SDK (sign-in and billing), which no registry serves.
// The channel is the one that the system property mzsdk.channel names, 0 when it is unset.
package com.zmapp.mzsdk;

public class MZSDK {
    private static final MZSDK INSTANCE = new MZSDK();

    public static MZSDK getInstance() {
        return INSTANCE;
    }

    public int getSDKChannel() {
        return Integer.getInteger("mzsdk.channel", 0);
    }
}
