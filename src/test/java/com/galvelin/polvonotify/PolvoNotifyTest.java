/*
 * Checks the plugin as Godot loads it in GameHost, with each test starting from a fresh registry
 * and plugin. Tests call the plugin's Godot-facing methods and read the outcome from the shadowed
 * alarm and notification managers and the activity. fire() moves the clock to an alarm's time and
 * delivers it, so a shown notification and its repeat alarm exist only after that.
 * ReminderReceiver is also called directly with hand-built intents.
 */
package com.galvelin.polvonotify;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;

import org.junit.Test;
import org.robolectric.shadows.*;

public class PolvoNotifyTest extends GameHost {
    @Test
    public void godotLoadsThePluginFromTheManifest() {
        assertNotNull(plugin);
        assertEquals("ic_polvo_notify", app.getResources().getResourceEntryName(R.drawable.ic_polvo_notify));
    }

    @Test
    public void hasPermissionFollowsTheGrant() {
        assertFalse(plugin.has_permission());
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        assertTrue(plugin.has_permission());
    }

    @Test
    public void requestPermissionAsksUnderItsCodeUnlessGranted() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        plugin.request_permission();
        // With the permission already held, request_permission asks for nothing, so no request is
        // recorded.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS);
        plugin.request_permission();
        // Once denied, the request goes out under code 4711, with the notification permission as
        // its first entry.
        assertEquals(4711, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void scheduleSetsOneInexactWakeupAlarmAtTheTime() {
        plugin.schedule(7, 1900000000L, "Water", "Drink", 2);
        assertEquals(AlarmManager.RTC_WAKEUP, next().type);
        // The time is passed in seconds and the alarm holds milliseconds: 1900000000 s becomes
        // 1900000000000 ms.
        assertEquals(1900000000000L, next().triggerAtTime);
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, next().getWindowLengthMs());
    }

    @Test
    public void firedAlarmShowsTheNotificationAndSetsTheNext() throws Exception {
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registers the activity as the launcher entry so the notification's tap intent can point
        // at it, as checked below.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity.getComponentName(), launcher);
        plugin.schedule(7, 1900000000L, "Water", "Drink", 2);
        fire(next());
        Notification n = shadowOf(notifications).getNotification(7);
        ShadowNotification shown = shadowOf(n);
        assertNotNull(notifications.getNotificationChannel("lembretes"));
        assertEquals("lembretes", n.getChannelId());
        assertEquals("Water", shown.getContentTitle());
        assertEquals("Drink", shown.getContentText());
        assertEquals("Drink", shown.getBigText());
        assertEquals(R.drawable.ic_polvo_notify, n.getSmallIcon().getResId());
        assertEquals(activity.getComponentName(), shadowOf(n.contentIntent).getSavedIntent().getComponent());
        assertNotEquals(0, n.flags & Notification.FLAG_AUTO_CANCEL);
        // Firing leaves the clock at the trigger time, and a repeat of 2 hours puts the next alarm
        // at now + 2 × 3,600,000 = now + 7,200,000 ms.
        assertEquals(ShadowSystem.currentTimeMillis() + 2 * 3_600_000L, next().triggerAtTime);
    }

    @Test
    public void cancelRemovesTheAlarmAndTheShownNotification() {
        plugin.schedule(7, 1900000000L, "Water", "Drink", 2);
        fire(next());
        plugin.cancel(7);
        assertNull(next());
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    @Test
    public void withNoActivityTheCallsDoNothing() {
        // With the host's activity gone, every call must neither report permission nor leave an
        // alarm.
        activity = null;
        assertFalse(plugin.has_permission());
        plugin.request_permission();
        plugin.schedule(8, 1900000000L, "Walk", "Run", 0);
        plugin.cancel(8);
        assertNull(next());
    }

    @Test
    public void scheduleKeepsOneAlarmPerIdAndCancelOnlyItsOwn() {
        // These times are 3600 s apart. Scheduling id 7 twice replaces its alarm, so ids 7 and 8
        // give two alarms; cancelling the unknown id 9 removes nothing, and cancelling 8 leaves
        // only the newer alarm for 7.
        plugin.schedule(7, 4102444800L, "Old", "x", 0);
        plugin.schedule(7, 4102448400L, "New", "y", 0);
        plugin.schedule(8, 4102444800L, "Other", "z", 0);
        assertEquals(2, alarms.getScheduledAlarms().size());
        plugin.cancel(9);
        plugin.cancel(8);
        assertEquals(4102448400000L, next().triggerAtTime);
        assertEquals("New", shadowOf(next().operation).getSavedIntent().getStringExtra("title"));
    }

    @Test
    public void receiverRepeatsOnlyWhenAskedAndMakesTheChannelOnce() {
        ReminderReceiver receiver = new ReminderReceiver();
        // An empty intent still posts a notification under id 1, with no tap intent since no
        // launcher is registered here, and sets no following alarm.
        receiver.onReceive(app, new Intent());
        assertNull(shadowOf(notifications).getNotification(1).contentIntent);
        assertNull(next());
        // The channel is made beforehand under the name Mine; the name surviving the receiver
        // shows the existing channel is kept, not replaced.
        notifications.createNotificationChannel(new NotificationChannel("lembretes", "Mine", NotificationManager.IMPORTANCE_DEFAULT));
        receiver.onReceive(app, new Intent().putExtra("id", 5).putExtra("repeat", 1000));
        assertEquals("Mine", notifications.getNotificationChannel("lembretes").getName());
        // A repeat of 1000 hours is 1000 × 3,600,000 = 3,600,000,000 ms after now.
        assertEquals(ShadowSystem.currentTimeMillis() + 3_600_000_000L, next().triggerAtTime);
    }
}
