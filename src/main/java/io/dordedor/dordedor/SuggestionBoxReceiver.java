/*
 * On each broadcast it asks ConnectivityManager for the active network, and it enables the
 * feedback screen's send button only when a network exists and is connected.
 */
package io.dordedor.dordedor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Keeps the send button of the feedback screen disabled while no network is connected.
 */
public class SuggestionBoxReceiver extends BroadcastReceiver {
    private final SuggestionBoxActivity activity;

    public SuggestionBoxReceiver(SuggestionBoxActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, and the null check turns
        // that into a disabled button.
        activity.sendButton.setEnabled(network != null && network.isConnected());
    }
}
