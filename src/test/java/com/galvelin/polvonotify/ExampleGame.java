/*
 * Replays a semicolon-separated list of calls from the "calls" system property and prints each
 * call, its result, and then every scheduled alarm and active notification. The names "allow" and
 * "wait" are handled before any plugin method. "allow" grants the notification permission. "wait"
 * fires the earliest pending alarm through the host's next() and fire(). Other names are matched
 * to plugin methods that carry UsedByGodot and are invoked by reflection, with arguments parsed
 * from text.
 */
package com.galvelin.polvonotify;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import org.godotengine.godot.plugin.UsedByGodot;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.lang.reflect.Method;
import java.time.Instant;

/**
 * The start. Plays the Godot game, which can't run here: on Godot as GameHost starts it, each call
 * in -Dcalls runs on PolvoNotify as GDScript calls the singleton. wait() and allow() play the
 * device: the clock reaches the next alarm, which fires; the user allows notifications.
 */
public class ExampleGame extends GameHost {
    /**
     * Lookahead that matches only where an even number of double quotes follows, so a separator
     * inside a quoted string is never a split point. For example, in schedule(7, 0, "a;b", "c",
     * 0), three quotes follow the ';' in "a;b", so it stays inside the argument.
     */
    static final String OUTSIDE_QUOTES = "(?=([^\"]*\"[^\"]*\")*[^\"]*$)";

    @Test
    public void play() throws Exception {
        for (String call : System.getProperty("calls", "").trim().split(";" + OUTSIDE_QUOTES)) {
            int open = call.indexOf('(');
            String name = call.substring(0, open).trim();
            // Arguments are the text between the first '(' and the last ')', split on commas
            // outside quotes.
            String[] args = call.substring(open + 1, call.lastIndexOf(')')).split("," + OUTSIDE_QUOTES);
            Method method = null;
            for (Method m : PolvoNotify.class.getMethods()) {
                // If several public methods share the name, the last annotated one in the loop is
                // kept.
                if (m.getName().equals(name) && m.isAnnotationPresent(UsedByGodot.class)) method = m;
            }
            String said;
            if (name.equals("allow")) {
                shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
                said = ": the user allows notifications";
            } else if (name.equals("wait")) {
                ScheduledAlarm alarm = next();
                if (alarm != null) fire(alarm);
                said = alarm == null ? ": no alarm is pending" : ": the clock reaches the next alarm, which fires";
            } else if (method == null) {
                said = ": PolvoNotify has no " + name;
            } else {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    String a = args[i].trim();
                    // Each argument is converted by its parameter type: int and long parse as
                    // decimal, and any other type is read as a quoted string with its first and
                    // last characters dropped, so "Water" becomes Water.
                    values[i] = types[i] == int.class ? Integer.valueOf(a)
                            : types[i] == long.class ? Long.valueOf(a) : a.substring(1, a.length() - 1);
                }
                Object result = method.invoke(plugin, values);
                said = method.getReturnType() == void.class ? "" : " -> " + result;
            }
            System.out.println(call.trim() + said);
            // The state is printed after every call, so the effect of each step shows directly
            // beneath it; alarm types other than RTC_WAKEUP print as their number.
            for (ScheduledAlarm a : alarms.getScheduledAlarms()) {
                System.out.printf("  alarm %s %s at %s%n", shadowOf(a.operation).getSavedIntent().getAction(),
                        a.type == AlarmManager.RTC_WAKEUP ? "RTC_WAKEUP" : a.type, Instant.ofEpochMilli(a.triggerAtTime));
            }
            for (StatusBarNotification s : notifications.getActiveNotifications()) {
                Bundle extras = s.getNotification().extras;
                System.out.printf("  notification %d [%s] %s: %s%n", s.getId(), s.getNotification().getChannelId(),
                        extras.get(Notification.EXTRA_TITLE), extras.get(Notification.EXTRA_TEXT));
            }
        }
    }
}
