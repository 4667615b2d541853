/*
 * Lets Godot scripts check and request the notification permission and schedule or cancel
 * reminders. Each reminder is keyed by an int id, which serves as both the alarm's PendingIntent
 * request code and the notification id. Scheduling hands the work to ReminderReceiver, which owns
 * the alarm and the notification. Every method returns early, or returns false, when no activity
 * is attached.
 */
package com.galvelin.polvonotify;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;

/**
 * Plugin nativo de lembretes com alarme do sistema para o Android.
 */
public class PolvoNotify extends GodotPlugin {
    static final int PERMISSION_REQUEST = 4711;

    public PolvoNotify(Godot godot) {
        super(godot);
    }

    @Override
    public String getPluginName() {
        return "PolvoNotify";
    }

    private Context context() {
        Activity a = getActivity();
        return (a == null) ? null : a.getApplicationContext();
    }

    // ---- API exposta ao GDScript (via Engine.get_singleton("PolvoNotify")) ----

    @UsedByGodot
    public boolean has_permission() {
        Context c = context();
        if (c == null) return false;
        // Before Android 13, POST_NOTIFICATIONS is not a runtime permission, so it counts as
        // granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        return c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    @UsedByGodot
    public void request_permission() {
        final Activity a = getActivity();
        // Skips the dialog when there is no activity, when the API level is below 13, or when the
        // permission is already held.
        if (a == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || has_permission()) return;
        // The request runs on the activity's UI thread instead of the calling thread.
        a.runOnUiThread(() -> a.requestPermissions(
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_REQUEST));
    }

    /**
     * Agenda um lembrete pelo AlarmManager, que dispara mesmo com a app fechada.
     * repeat_hours > 0: apos cada lembrete ele se agenda de novo desse tanto de horas a frente.
     */
    @UsedByGodot
    public void schedule(int id, long unix_ts, String title, String text, int repeat_hours) {
        Context c = context();
        if (c == null) return;
        // unix_ts is in seconds, but the alarm needs wall-clock milliseconds, so 1700000000
        // becomes 1700000000000. The 1000L keeps the multiplication in long.
        ReminderReceiver.setAlarm(c, id, unix_ts * 1000L, title, text, repeat_hours);
    }

    @UsedByGodot
    public void cancel(int id) {
        Context c = context();
        if (c == null) return;
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // FLAG_NO_CREATE returns the existing PendingIntent or null. The match uses the request
        // code and the per-id action, not the extras, so passing null title and text still finds
        // the alarm.
        PendingIntent pi = ReminderReceiver.pending(c, id, null, null, 0, PendingIntent.FLAG_NO_CREATE);
        if (pi != null) {
            am.cancel(pi);
            pi.cancel();
        }
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // Also removes a notification for this id that is already showing.
        nm.cancel(id);
    }
}
