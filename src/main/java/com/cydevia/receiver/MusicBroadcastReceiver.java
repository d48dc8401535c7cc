/*
 * Listens for music player broadcasts and forwards the current track to the HUD. registerReceiver
 * subscribes one inner receiver to every action listed in the voiceover_actions array resource.
 * For each broadcast, doReceive sends the track and artist as a MusicNotificationPacket, but only
 * while the track is playing, the HUD is connected and music_pref is on. Any exception is written
 * to default preferences by reportError. Call registerReceiver before unregisterReceiver.
 */
package com.cydevia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cydevia.hudcontrol.HudApplication;
import com.cydevia.hudcontrol.R;
import com.cydevia.network.packet.notification.MusicNotificationPacket;
import com.cydevia.utils.ObjectSerializer;

import java.io.PrintWriter;
import java.io.StringWriter;

public class MusicBroadcastReceiver {
    private final String TAG = "hud VoiceOver";
    private Resources resources;
    private Context mContext;

    public MusicBroadcastReceiver(Context context) {
        mContext = context;
    }

    /**
     * This one instance is used by both registerReceiver and unregisterReceiver, so unregistering
     * removes the same receiver that was registered.
     */
    final private BroadcastReceiver musicReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            doReceive(context, intent);
        }
    };

    public void registerReceiver() {
        Log.d(TAG, "start");

        // The resources are loaded only when registering, which is the only place they are used.
        resources = mContext.getResources();
        // construct a filter that we can use
        IntentFilter musicFilter = new IntentFilter();
        String[] musicActions = resources.getStringArray(R.array.voiceover_actions);
        for (String action : musicActions) {
            musicFilter.addAction(action);
        }

        // and register our music intent receiver
        mContext.registerReceiver(musicReceiver, musicFilter);
    }

    /**
     * Android throws IllegalArgumentException if this receiver is not registered, so call this
     * only after registerReceiver.
     */
    public void unregisterReceiver() {
        Log.d(TAG, "disableVoiceOver");

        mContext.unregisterReceiver(musicReceiver);
    }

    private void doReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }

        try {
            // A broadcast without a "playing" extra counts as playing, while a paused or stopped
            // player sends nothing.
            boolean playing = intent.getBooleanExtra("playing", true);

            if (!playing)
                return;

            String artist = intent.getStringExtra("artist");
            String album = intent.getStringExtra("album");
            String track = intent.getStringExtra("track");

            // The cast and the later network send run inside the try, so their failures go to
            // reportError and do not escape onReceive.
            HudApplication app =  (HudApplication)context.getApplicationContext();

            if(!app.isHudConnect()) return;

            // Reads the "cydevia_setting" file, where music_pref defaults to true, so music is
            // forwarded until it is turned off.
            SharedPreferences settings = context.getSharedPreferences("cydevia_setting", Context.MODE_PRIVATE);

            if(settings.getBoolean("music_pref", true)){
                MusicNotificationPacket pkt = new MusicNotificationPacket();
                pkt.setPackageName("com.cydevia.music");

                // A null or empty track or artist becomes "", so the packet never carries null
                // text.
                if(track != null && !track.isEmpty()) pkt.setTitle(track);
                else pkt.setTitle("");

                if(artist != null && !artist.isEmpty()) pkt.setMessage(artist);
                else pkt.setMessage("");

                app.hudNetworkManager.sendPacket(pkt);
            }

        } catch (Exception e) {
            // The action and the extras are joined with no separator, and reportError then adds
            // the stack trace.
            reportError(e, "Error receiving " + action  + intent.getExtras(), context);
        }
    }

    /**
     * Stores the message with the stack trace appended under lastBug and the serialized exception
     * under lastException, in the default preferences rather than cydevia_setting. apply() writes
     * asynchronously, and any error here is only printed.
     */
    private static void reportError(Exception ex, String msg, Context context) {
        try {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(context.getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            // If ex is null, only lastBug is written.
            if (ex != null) {
                ex.printStackTrace();
                // Log throwable to field
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                ex.printStackTrace(pw);
                msg = msg.concat(sw.toString());
                editor.putString("lastException", ObjectSerializer.serialize(ex));
            }
            editor.putString("lastBug", msg);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
