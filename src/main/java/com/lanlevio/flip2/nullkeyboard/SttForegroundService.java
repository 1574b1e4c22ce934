/*
 * Keeps a foreground service running, with a minimum-importance notification that is typed as
 * microphone use, for as long as callers keep it started. Callers go through the static start and
 * stop helpers, which log or ignore failures. Each start runs onStartCommand, which builds the
 * notification and promotes the service, or stops the service if that throws. onDestroy removes
 * the notification, and the service cannot be bound.
 */
package com.lanlevio.flip2.nullkeyboard;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/**
 * Minimal foreground service kept running while dictation is active, with a
 * low-importance persistent notification (required by Android for any
 * foreground service).
 */
public final class SttForegroundService extends Service {

    private static final String TAG = "Flip2STT";
    private static final String CHANNEL_ID = "flip2_stt";
    /**
     * The same fixed id is passed to every startForeground call, so repeated starts replace one
     * notification rather than adding more.
     */
    private static final int NOTIF_ID = 7311;

    static void start(Context c) {
        if (c == null) return;
        try {
            // A service launched with startForegroundService must call startForeground soon after,
            // which onStartCommand does on every start command.
            c.startForegroundService(new Intent(c, SttForegroundService.class));
        } catch (Throwable t) {
            Log.e(TAG, "fg start failed", t);
        }
    }

    static void stop(Context c) {
        if (c == null) return;
        try { c.stopService(new Intent(c, SttForegroundService.class)); }
        catch (Throwable ignored) {}
    }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        try {
            Notification notif = buildNotification(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Explicit MICROPHONE type so the OS knows we're microphone-
                // using.
                startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(NOTIF_ID, notif);
            }
            Log.i(TAG, "fg service up");
        } catch (Throwable t) {
            Log.e(TAG, "startForeground failed", t);
            // If promotion throws, the service ends itself instead of staying started without a
            // notification.
            stopSelf();
        }
        // START_NOT_STICKY means the system does not recreate the service after killing the
        // process, so start must be called again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "fg service down");
        try { stopForeground(true); } catch (Throwable ignored) {}
        super.onDestroy();
    }

    private static Notification buildNotification(Context ctx) {
        NotificationManager mgr = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mgr != null) {
            // The channel is created only when absent, so changing these settings here does not
            // alter an existing channel.
            if (mgr.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel c = new NotificationChannel(
                        CHANNEL_ID, "Dictation",
                        NotificationManager.IMPORTANCE_MIN);
                c.setShowBadge(false);
                c.setSound(null, null);
                c.enableVibration(false);
                mgr.createNotificationChannel(c);
            }
        }
        // Tapping the notification targets this service, not an activity.
        PendingIntent pi = PendingIntent.getService(
                ctx, 0,
                new Intent(ctx, SttForegroundService.class),
                PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
        // Notification.Builder with a channel id is API 26 and up, so this call assumes at least
        // that level.
        return new Notification.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle("Dictation")
                .setContentText("Listening for speech")
                .setOngoing(true)
                .setShowWhen(false)
                .setContentIntent(pi)
                .build();
    }
}
