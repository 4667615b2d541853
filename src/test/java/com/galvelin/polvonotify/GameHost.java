package com.galvelin.polvonotify;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.os.Looper;

import org.godotengine.godot.*;
import org.godotengine.godot.plugin.GodotPluginRegistry;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.lang.reflect.Field;
import java.time.Duration;

/** The game's host: Godot created on an activity, loading PolvoNotify as on a device. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameHost implements GodotHost {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final Application app = activity.getApplication();
    final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    final Godot godot = new Godot(activity);
    PolvoNotify plugin;

    @Before
    public void startGodot() throws Exception {
        // The registry is a static singleton: each host starts a fresh one.
        Field registry = GodotPluginRegistry.class.getDeclaredField("instance");
        registry.setAccessible(true);
        registry.set(null, null);
        godot.onCreate(this);
        plugin = (PolvoNotify) GodotPluginRegistry.getPluginRegistry().getPlugin("PolvoNotify");
    }

    ScheduledAlarm next() {
        return alarms.peekNextScheduledAlarm();
    }

    // The clock reaches the alarm, and Android delivers it to ReminderReceiver by the manifest.
    void fire(ScheduledAlarm alarm) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(
                Math.max(0, alarm.triggerAtTime - ShadowSystem.currentTimeMillis())));
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public Godot getGodot() {
        return godot;
    }
}
