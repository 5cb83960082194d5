/*
 * Collects, in arrival order, the local broadcasts whose action is one of those given, so tests
 * can look back at them. last() scans from the newest intent and returns the first action ending
 * in the suffix, or null. actions() cuts each action after its last dot, so "x.broadcast.ERROR"
 * gives "ERROR".
 */
package com.ralsator.souratalkahfyasserdosari;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/** Collects the local broadcasts with the given actions, in the order they arrive. */
public class Broadcasts extends BroadcastReceiver {
    public final List<Intent> received = new ArrayList<>();

    public Broadcasts(Context context, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // Intents without categories still match the filter; this category also lets intents that
        // carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    public List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        return actions;
    }

    public Intent last(String actionSuffix) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).getAction().endsWith(actionSuffix)) return received.get(i);
        }
        return null;
    }
}
