/*
 * Turns alarms into notifications. setAlarm registers a broadcast PendingIntent, built by pending,
 * that carries the id, title, text and repeat hours. When the alarm fires, onReceive reads these
 * extras, creates the channel if needed and posts the notification under the same id. When repeat
 * is positive, onReceive calls setAlarm again, so each id forms its own chain of alarms.
 */
package com.galvelin.polvonotify;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ReminderReceiver extends BroadcastReceiver {
    static final String CHANNEL = "lembretes";

    static PendingIntent pending(Context c, int id, String title, String text, int repeat, int flags) {
        Intent i = new Intent(c, ReminderReceiver.class);
        // The per-id action keeps intents for different ids distinct under Intent equality, so
        // scheduling id 3 never replaces the alarm for id 4.
        i.setAction("com.galvelin.polvonotify.REMINDER." + id);
        i.putExtra("id", id);
        if (title != null) i.putExtra("title", title);
        if (text != null) i.putExtra("text", text);
        i.putExtra("repeat", repeat);
        // Android 12 and later require FLAG_IMMUTABLE or FLAG_MUTABLE, so it is always set. The
        // caller's flags are combined with it.
        return PendingIntent.getBroadcast(c, id, i,
                PendingIntent.FLAG_IMMUTABLE | flags);
    }

    static void setAlarm(Context c, int id, long ms, String title, String text, int repeat) {
        // FLAG_UPDATE_CURRENT rewrites the extras of an existing PendingIntent for this id.
        // Setting an alarm with an equal PendingIntent replaces the earlier alarm, so rescheduling
        // an id never adds a second one.
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // alarme inexato (set): o sistema pode adiar e agrupar o disparo
        am.set(AlarmManager.RTC_WAKEUP, ms, pending(c, id, title, text, repeat,
                PendingIntent.FLAG_UPDATE_CURRENT));
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onReceive(Context c, Intent in) {
        int id = in.getIntExtra("id", 1);
        String title = in.getStringExtra("title");
        String text  = in.getStringExtra("text");
        // A missing extra defaults to 0, which means no repeat.
        int repeat   = in.getIntExtra("repeat", 0);

        NotificationManager nm =
                (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (nm.getNotificationChannel(CHANNEL) == null) {
                nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Lembretes",
                        NotificationManager.IMPORTANCE_DEFAULT));
            }
        }

        Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        // Every notification shares request code 0, so each post updates that one launch
        // PendingIntent.
        PendingIntent open = (launch == null) ? null :
                PendingIntent.getActivity(c, 0, launch,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? new Notification.Builder(c, CHANNEL)
                : new Notification.Builder(c);
        b.setSmallIcon(R.drawable.ic_polvo_notify)
         .setContentTitle(title)
         .setContentText(text)
         .setStyle(new Notification.BigTextStyle().bigText(text))
         .setAutoCancel(true);
        if (open != null) b.setContentIntent(open);

        try {
            // Posting with the same id replaces the previous notification for this reminder.
            nm.notify(id, b.build());
        } catch (SecurityException ignored) {
            // sem permissao de notificacao: o alarme ainda reagenda abaixo
        }

        // The next alarm counts from receipt, not from the planned time, so inexact delays add up.
        // INTERVAL_HOUR is a long, so 1000 hours (3,600,000,000 ms) does not overflow an int.
        if (repeat > 0) {
            // With repeat 24, the next alarm fires 86,400,000 ms after this receipt.
            setAlarm(c, id, System.currentTimeMillis() + repeat * AlarmManager.INTERVAL_HOUR,
                    title, text, repeat);
        }
    }
}
