/*
 * Tests reminders and alarms from scheduling to what the user sees. Reminders files AlarmManager
 * alarms and keeps entries, AlarmReceiver acts when one fires, and AlarmService rings in the
 * foreground. User responses are recorded as acts, which are read back through takeActs. Alarms
 * are fired by replaying a PendingIntent's saved intent into the receiver, so each test steps the
 * flow by hand. Boot, exact-alarm grants, notification channels, the move from old preferences and
 * the shell's own note are covered too.
 */
package app.zenberex.shell

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val am = app.getSystemService(AlarmManager::class.java)!!
    private val nm = app.getSystemService(NotificationManager::class.java)!!
    private val minute = 60_000L

    /**
     * One test marks the app visible; left on, a later alarm in another test would take the
     * in-view path and open the alarm screen.
     */
    @After fun reset() = MessageService.setAppVisible(false)

    /**
     * Alarms as the shadow AlarmManager holds them, each with its trigger time and operation.
     */
    private fun alarms() = shadowOf(am).scheduledAlarms
    /**
     * The intent a PendingIntent was created with, so a test can replay it.
     */
    private fun intentOf(pi: PendingIntent?): Intent = shadowOf(pi!!).savedIntent
    /**
     * Delivers an intent to a new AlarmReceiver on the test thread, as AlarmManager would when the
     * alarm fires.
     */
    private fun fire(intent: Intent) = AlarmReceiver().onReceive(app, intent)
    /**
     * Parses the recorded acts into JSON objects, each with id and action and, for a snooze,
     * until.
     */
    private fun acts() = JSONArray(Reminders.takeActs(app)).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    @Test fun noteFiresWithSnoozeAndDoneAndSnoozeRefilesTenMinutesOn() {
        val at = System.currentTimeMillis() + 5 * minute
        val json = JSONObject().put("id", "n1").put("at", at).put("title", "Call mum").put("body", "at six")
            .put("actions", JSONArray(listOf("snooze", "done", "dance"))).toString()
        assertFalse(Reminders.scheduleNote(app, json)) // no exact-alarm grant: filed inexact
        // Filed inexact, the alarm still keeps the requested trigger time.
        assertEquals(listOf(at), alarms().map { it.triggerAtMs })

        // Replaying the alarm's own intent posts the note.
        fire(intentOf(alarms().single().operation))
        val note = shadowOf(nm).allNotifications.single()
        assertEquals("Call mum", note.extras.getString("android.title"))
        // The unknown action dance is dropped; only snooze and done become buttons, in that order.
        assertEquals(listOf(app.getString(R.string.reminder_snooze), app.getString(R.string.reminder_done)), note.actions.map { it.title.toString() })

        // The snooze time comes from the clock at the tap, so the check brackets it: with before =
        // T, the new trigger must fall between T + 600,000 ms and now + 600,000 ms.
        val before = System.currentTimeMillis()
        fire(intentOf(note.actions[0].actionIntent))
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
        val again = alarms().single().triggerAtMs
        assertTrue(again >= before + 10 * minute && again <= System.currentTimeMillis() + 10 * minute)
        // The snooze is recorded with until equal to the new trigger.
        val snooze = acts().single()
        assertEquals("snooze", snooze.getString("action"))
        assertEquals(again, snooze.getLong("until"))
    }

    @Test fun cancelAndClearAllRemoveTheAlarmAndItsKeptEntry() {
        val at = System.currentTimeMillis() + 5 * minute
        // Two kept entries, a1 and n2, both five minutes out; n2 also gets a done act.
        Reminders.schedule(app, "a1", at, "Wake", "")
        Reminders.scheduleNote(app, JSONObject().put("id", "n2").put("at", at).toString())
        Reminders.record(app, "n2", "done", null)
        Reminders.cancel(app, "a1")
        // Cancelling a1 removes only its alarm.
        assertEquals(1, alarms().size)
        Reminders.clearAll(app)
        assertTrue(alarms().isEmpty())
        // clearAll also leaves the acts empty.
        assertEquals("[]", Reminders.peekActs(app))
        // A boot after clearAll arms nothing, so the kept entries went too, not just the alarms.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertTrue(alarms().isEmpty())
    }

    @Test fun onTimeAlarmRingsThroughAlarmServiceAndLateOneIsMissed() {
        val now = System.currentTimeMillis()
        // With EXTRA_AT equal to now the alarm is on time, and the receiver starts AlarmService
        // instead of posting a note.
        fire(AlarmReceiver.intentFor(app, "alarm:wake", "Wake", "c1").putExtra(AlarmReceiver.EXTRA_AT, now))
        val ring = shadowOf(app).nextStartedService
        assertEquals(AlarmService::class.java.name, ring.component!!.className)
        // The started intent is replayed into a real service, which goes foreground with the
        // ringing notification.
        val service = Robolectric.buildService(AlarmService::class.java, ring).create().startCommand(0, 1).get()
        val shown = shadowOf(service).lastForegroundNotification
        // The ringing note's full-screen intent opens AlarmActivity, and its buttons are Stop,
        // then Snooze.
        assertEquals(AlarmActivity::class.java.name, intentOf(shown.fullScreenIntent).component!!.className)
        assertEquals(listOf(app.getString(R.string.alarm_stop), app.getString(R.string.alarm_snooze)), shown.actions.map { it.title.toString() })

        // In view, a user alarm opens the alarm screen at once.
        MessageService.setAppVisible(true)
        fire(AlarmReceiver.intentFor(app, "alarm:nap", "Nap").putExtra(AlarmReceiver.EXTRA_AT, now))
        assertEquals(AlarmActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        MessageService.setAppVisible(false)
        // Clears the services started above so the null check below sees only the late alarm.
        shadowOf(app).clearStartedServices()

        // EXTRA_AT eleven minutes back makes this alarm late. No service starts; instead a missed
        // note with the label as text is posted and a done act is recorded.
        fire(AlarmReceiver.intentFor(app, "alarm:late", "Late").putExtra(AlarmReceiver.EXTRA_AT, now - 11 * minute))
        assertNull(shadowOf(app).nextStartedService)
        // The missed note's id is the alarm id's hashCode.
        val missed = shadowOf(nm).getNotification("alarm:late".hashCode())
        assertEquals(app.getString(R.string.alarm_missed), missed.extras.getString("android.title"))
        assertEquals("Late", missed.extras.getString("android.text"))
        assertEquals(setOf("alarm:late" to "done"), acts().map { it.getString("id") to it.getString("action") }.toSet())
    }

    @Test fun aSnoozedAlarmRingsAgainTenMinutesOnEvenWithRemindersOff() {
        // Reminders switched off in NotifyKinds; the alarm below still rings and snoozes, so that
        // setting does not reach alarms.
        NotifyKinds.keep(app, JSONObject().put("reminders", "off"))
        // No EXTRA_AT here, and the alarm still starts the service.
        fire(AlarmReceiver.intentFor(app, "alarm:wake", "Wake", "c1"))
        val ring = Robolectric.buildService(AlarmService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        // actions[1] is Snooze, matching the Stop, Snooze order checked elsewhere.
        val snooze = shadowOf(ring).lastForegroundNotification.actions[1].actionIntent
        val before = System.currentTimeMillis()
        // Replaying the snooze intent into a new service files one alarm ten minutes on and a
        // snooze act whose until equals it.
        Robolectric.buildService(AlarmService::class.java, intentOf(snooze)).create().startCommand(0, 2)
        val again = alarms().single()
        assertTrue(again.triggerAtMs >= before + 10 * minute && again.triggerAtMs <= System.currentTimeMillis() + 10 * minute)
        assertEquals(again.triggerAtMs, acts().single { it.getString("action") == "snooze" }.getLong("until"))
        shadowOf(app).clearStartedServices()
        // Firing the snoozed alarm starts the service again with the same label and both buttons,
        // so the snooze alarm keeps the label.
        fire(intentOf(again.operation))
        val rung = Robolectric.buildService(AlarmService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 3).get()
        assertEquals("Wake", shadowOf(rung).lastForegroundNotification.extras.getString("android.title"))
        assertEquals(listOf(app.getString(R.string.alarm_stop), app.getString(R.string.alarm_snooze)), shadowOf(rung).lastForegroundNotification.actions.map { it.title.toString() })
    }

    @Test fun alarmScreenStopEndsTheRingAndRecordsDone() {
        val open = Intent(app, AlarmActivity::class.java).putExtra("id", "alarm:wake").putExtra("label", "Wake")
        val screen = Robolectric.buildActivity(AlarmActivity::class.java, open).setup().get()
        // The alarm screen builds its layout in code; the root's second child is the stop button.
        val root = screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as LinearLayout
        (root.getChildAt(1) as Button).performClick()
        // Stop finishes the screen and starts AlarmService with ACTION_STOP.
        assertTrue(screen.isFinishing)
        val stop = shadowOf(app).nextStartedService
        assertEquals(AlarmService.ACTION_STOP, stop.action)
        val service = Robolectric.buildService(AlarmService::class.java, stop).create().startCommand(0, 1).get()
        // The stop command ends the service and sends a broadcast to AlarmReceiver; replaying that
        // broadcast records done for alarm:wake.
        assertTrue(shadowOf(service).isStoppedBySelf)
        fire(shadowOf(app).broadcastIntents.single { it.component?.className == AlarmReceiver::class.java.name })
        assertEquals(setOf("alarm:wake" to "done"), acts().map { it.getString("id") to it.getString("action") }.toSet())
    }

    @Test fun bootRearmsKeptRemindersAndFiresPastOnesLate() {
        val now = System.currentTimeMillis()
        Reminders.schedule(app, "a1", now + 30 * minute, "Wake", "")
        // One kept entry 30 minutes ahead and one 11 minutes past.
        Reminders.schedule(app, "alarm:old", now - 11 * minute, "Old", "")
        // Removes every alarm from AlarmManager while the entries stay kept, as after a reboot.
        alarms().forEach { am.cancel(it.operation!!) }
        assertTrue(alarms().isEmpty())
        // Drops earlier broadcasts so single() below sees only what boot sends.
        shadowOf(app).clearBroadcastIntents()

        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        // Boot re-arms the future entry at its original time.
        assertEquals(listOf(now + 30 * minute), alarms().map { it.triggerAtMs })
        // The past entry is not re-armed but broadcast at once; firing it gives the missed note
        // and a done act, as for any late alarm.
        val late = shadowOf(app).broadcastIntents.single()
        assertEquals("alarm:old", late.getStringExtra("id"))
        fire(late)
        assertNotNull(shadowOf(nm).getNotification("alarm:old".hashCode()))
        assertEquals(setOf("alarm:old" to "done"), acts().map { it.getString("id") to it.getString("action") }.toSet())
    }

    @Test fun exactGrantUpgradesAnInexactAlarmToAnAlarmClock() {
        val at = System.currentTimeMillis() + 30 * minute
        // Without the exact-alarm grant, schedule returns false and no alarm clock is set.
        assertFalse(Reminders.schedule(app, "a1", at, "Wake", ""))
        assertNull(am.nextAlarmClock)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // After the grant, the permission-change broadcast re-files the kept alarm as an alarm
        // clock at the same time.
        fire(Intent(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED))
        assertEquals(at, am.nextAlarmClock.triggerTime)
    }

    @Test fun likesAskedSilentGetTheQuietChannelWhileAlarmsKeepTheirSound() {
        // Both kinds are asked silent, yet only likes moves to the quiet channel; alarms keep the
        // sounding one.
        NotifyKinds.keep(app, JSONObject().put("likes", "silent").put("alarms", "silent"))
        assertEquals("pearl_likes_v1_quiet", NotifyKinds.channel(app, "likes"))
        // The quiet channel has no sound, while the alarms channel keeps the raw alarm resource.
        assertNull(nm.getNotificationChannel("pearl_likes_v1_quiet").sound)
        assertEquals("pearl_alarms_v1", NotifyKinds.channel(app, "alarms"))
        assertEquals("android.resource://app.zenberex.shell/raw/alarm", nm.getNotificationChannel("pearl_alarms_v1").sound.toString())
    }

    @Test fun formerNameMovesOldSettingsAndDropsItsReminder() {
        // The move runs once per process; another test class may already have run it.
        FormerName::class.java.getDeclaredField("settled").apply { isAccessible = true }.setBoolean(FormerName, false)
        // The old magpie file has theme dark and size 3; the new pearl file already has theme
        // light.
        app.getSharedPreferences("magpie", Context.MODE_PRIVATE).edit().putString("theme", "dark").putInt("size", 3).commit()
        app.getSharedPreferences("pearl", Context.MODE_PRIVATE).edit().putString("theme", "light").commit()
        val prefs = FormerName.prefs(app, "pearl")
        // On a clash the new file's value wins, keys only in the old file are copied, and the old
        // file ends up empty.
        assertEquals("light", prefs.getString("theme", null))
        assertEquals(3, prefs.getInt("size", 0))
        assertTrue(app.getSharedPreferences("magpie", Context.MODE_PRIVATE).all.isEmpty())

        // Two alarms in the old magpie-reminder scheme; both use request code 0 but differ in
        // their data URI, so they are separate PendingIntents.
        for (id in listOf("r-9", "r-10")) am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + minute,
            PendingIntent.getBroadcast(app, 0, AlarmReceiver.intentFor(app, id, "", scheme = "magpie-reminder"), PendingIntent.FLAG_IMMUTABLE))
        val bridge = shell().get().bridge
        // Cancelling r-9 through the bridge reaches the old-scheme alarm and leaves r-10.
        bridge.reminderCancel("r-9")
        assertEquals(listOf("magpie-reminder:r-10"), alarms().map { intentOf(it.operation).data.toString() })
        // An id with no alarm changes nothing.
        bridge.reminderCancel("r-11")
        assertEquals(listOf("magpie-reminder:r-10"), alarms().map { intentOf(it.operation).data.toString() })
    }

    @Test fun theShellsOwnNoteIsSilentOnChannelOwnOnePerTagAndClears() {
        val controller = shell()
        val bridge = controller.get().bridge
        // A second call with the same tag replaces the first note: one note remains, showing 1
        // left.
        assertTrue(bridge.showOwnNote("sync", "Syncing", "3 left", true))
        assertTrue(bridge.showOwnNote("sync", "Syncing", "1 left", true))
        val note = shadowOf(nm).allNotifications.single()
        assertEquals("own", note.channelId)
        assertEquals("1 left", note.extras.getString("android.text"))
        // The note is ongoing, and its channel, own, has no sound.
        assertTrue(note.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)
        assertNull(nm.getNotificationChannel("own").sound)
        // clearOwnNote removes the note by its tag.
        bridge.clearOwnNote("sync")
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
        controller.pause().stop().destroy()
    }
}
