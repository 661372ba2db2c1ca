/*
 * Keeps at most one receiver per tag in a static map. register first drops the receiver already
 * stored under that tag. Both methods are synchronized on the class, so the map and the
 * registrations change together.
 */
package com.renvozo.library.gamecenter.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import java.util.HashMap;

/**
 * 按标签注册广播接收者：同一标签只保留一个注册，注销未注册的标签不做任何事
 */
public class ReceiverUtils {
    private static final HashMap<String, BroadcastReceiver> receivers = new HashMap<>();

    public static synchronized void register(Context context, BroadcastReceiver receiver, IntentFilter filter, String tag) {
        // The stored receiver, or null if there is none, is passed on; with nothing stored,
        // unregister does nothing.
        unregister(context, receivers.get(tag), tag);
        // Registering and unregistering both go through the application context, so the
        // registration outlives the calling activity.
        context.getApplicationContext().registerReceiver(receiver, filter);
        receivers.put(tag, receiver);
    }

    public static synchronized void unregister(Context context, BroadcastReceiver receiver, String tag) {
        // This is an identity check: a receiver that is not the one stored under this tag stays
        // registered.
        if (receiver != null && receivers.get(tag) == receiver) {
            receivers.remove(tag);
            context.getApplicationContext().unregisterReceiver(receiver);
        }
    }
}
