/*
 * Tests the shell's navigation, audiobook, health, step, Bluetooth scan, watch and music features
 * under Robolectric by feeding in what the platform would send: location fixes, media commands,
 * sensor events and Health Connect records. The navigation tests encode a two-point route with
 * line(), start NavService, and then create the service by hand from the intent that start()
 * queued. They then call drive() repeatedly, which advances the clock, delivers a fix through
 * every provider and drains the main looper. After each drive() they read the posted notification
 * and the phrases the speech engine recorded. The other tests build the activity with shell() and
 * check the bridge's return values or the page events found with heard().
 */
package app.zenberex.shell

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.PackageInfo
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Length
import android.content.ComponentName
import android.media.MediaDescription
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.provider.Settings
import android.webkit.CookieManager
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowTextToSpeech
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

// One graphics mode for the pair, SOS and navigation tests, so they share one sandbox.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class NavTest {
    /**
     * Shared by every test. The non-null assertions on the system services fail at construction if
     * Robolectric does not provide them.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val nm = app.getSystemService(NotificationManager::class.java)!!
    private val lm = app.getSystemService(LocationManager::class.java)!!

    /** The guide's polyline form, 1e-6 precision. */
    private fun line(vararg points: Pair<Double, Double>): String {
        val out = StringBuilder()
        fun put(v: Long) {
            // Left shift doubles the value. For negatives, the inversion gives odd codes, so -1
            // becomes 1 and 1 becomes 2.
            var z = if (v < 0) (v shl 1).inv() else v shl 1
            // Only groups that are followed by more groups carry the 0x20 continuation bit.
            while (z >= 0x20) { out.append(((0x20 or (z and 0x1f).toInt()) + 63).toChar()); z = z shr 5 }
            out.append((z + 63).toInt().toChar())
        }
        var la = 0L; var lo = 0L
        for ((a, o) in points) {
            // Rounding to whole millionths before taking the difference stops rounding error from
            // building up across points.
            val na = Math.round(a * 1e6); val no = Math.round(o * 1e6)
            put(na - la); put(no - lo); la = na; lo = no
        }
        return out.toString()
    }

    /**
     * The route runs due north for 0.01° of latitude at longitude 4.0, about 1.1 km. It has a
     * single step at 500. The step's text templates and the unit words fill {n} with the distance,
     * so "soon" plus "mSaid" yields "In 400 metres, turn right".
     */
    private val guide = JSONObject().put("v", 1).put("id", "t1").put("to", "Harbour").put("note", "to the harbour")
        .put("line", line(52.0 to 4.0, 52.01 to 4.0))
        .put("steps", JSONArray().put(JSONObject().put("at", 500).put("sign", "R").put("text", "Turn right")
            .put("soon", "In {n}, turn right").put("mark", "M6 18V10h10M12 6l4 4-4 4")))
        .put("voice", JSONObject().put("lang", "en"))
        .put("words", JSONObject().put("m", "{n} m").put("km", "{n} km").put("mSaid", "{n} metres").put("kmSaid", "{n} kilometres")
            .put("arrived", "Arrived")).toString()

    /**
     * Every fix stays on the route's longitude with 5 m accuracy. Both timestamps are read from
     * the current clocks, so a fix made after the clock has advanced is always newer than the one
     * before.
     */
    private fun at(lat: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = 4.0; accuracy = 5f; time = System.currentTimeMillis()
        elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
    }

    /**
     * Each call moves the clock forward 2 s first, so the service sees a fresh, later fix. It then
     * drains the main looper so that the notification and the speech have already been updated
     * when the caller asserts.
     */
    private fun drive(lat: Double) {
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(2))
        // Sending the same fix through every registered provider reaches the service whichever
        // provider it listens to.
        for (p in lm.allProviders) shadowOf(lm).simulateLocation(at(lat).apply { provider = p })
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Returns whatever notification is currently posted under id 29264. Each call re-reads it, so
     * it reflects the latest drive().
     */
    private fun note() = shadowOf(nm).getNotification(29264)

    @Test fun aGuideIsFollowedSpokenMutedAndEnded() {
        assertFalse(NavService.start(app, guide)) // no location permission
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Once the permission is granted, the same guide is accepted, and its note becomes the
        // current trip text straight away.
        assertTrue(NavService.start(app, guide))
        assertEquals("to the harbour", TripNote.current)
        // Robolectric only records the start intent, so the service is built from that intent and
        // taken through create and startCommand by hand.
        val service = Robolectric.buildService(NavService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        shadowOf(Looper.getMainLooper()).idle()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(android.speech.tts.TextToSpeech.SUCCESS) // the engine is ready

        drive(52.001) // about 390 m before the turn: the early band
        assertEquals("400 m", note().extras.getString("android.title"))
        assertEquals("Turn right", note().extras.getString("android.text"))
        assertEquals(listOf("In 400 metres, turn right"), tts.spokenTextList)

        // 0.0044° of latitude is about 489 m from the start, leaving about 11 m to the step at
        // 500. The title shows the distance as "10 m".
        drive(52.0044) // about 11 m before it: now
        assertEquals("10 m", note().extras.getString("android.title"))
        assertEquals("Turn right", tts.lastSpokenText)

        // Muted: the PiP and note action flips the voice off; the next band is not spoken.
        service.onStartCommand(shadowOf(NavService.muteIntent(app)).savedIntent, 0, 2)
        assertFalse(NavService.voiced)
        // After muting, the first notification action carries the nav_sound label instead of its
        // earlier one.
        assertEquals(app.getString(R.string.nav_sound), note().actions[0].title.toString())
        drive(52.0059) // past the turn, 560 m from the end: the early band of the arrival, never spoken while muted
        // The count stays at the two phrases spoken before muting.
        assertEquals(2, tts.spokenTextList.size)

        // The end intent clears the trip text and makes the service stop itself once the looper
        // has run.
        service.onStartCommand(shadowOf(NavService.endIntent(app)).savedIntent, 0, 3)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("", TripNote.current)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test fun theArrivalIsSaidBeforeTheTripEnds() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertTrue(NavService.start(app, guide))
        val service = Robolectric.buildService(NavService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        val main = shadowOf(Looper.getMainLooper())
        main.idle()
        // The speech engine is only created while the service starts, so the last instance is the
        // one this service owns.
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(android.speech.tts.TextToSpeech.SUCCESS)
        shadowOf(lm).simulateLocation(at(52.0099)) // about 11 m from the end
        // Running one task at a time lets the test stop right after "Arrived" is spoken, before
        // the queued stop is processed. A plain idle() would run both.
        while (tts.lastSpokenText != "Arrived" && !main.isIdle) main.runOneTask()
        assertEquals("Arrived", tts.lastSpokenText)
        // The trip, and with it the speech engine, lasts until the phrase has been said.
        assertEquals("to the harbour", TripNote.current)
        assertFalse(shadowOf(service).isStoppedBySelf)
        // Draining the rest of the queue is what ends the trip, so the note is cleared and the
        // service has stopped by the next assertion.
        main.idle()
        assertEquals("", TripNote.current)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test fun aStrokePathDrawsInkOnABitmapOfTheAskedSize() {
        // The path's two diagonals cross midway. The test expects ink at the bitmap's centre and
        // none two pixels below the top edge, at the middle column.
        val art = NavService.stroke("M6.5 6.5l11 11M17.5 6.5l-11 11", 48)!!
        assertEquals(48, art.width)
        assertEquals(48, art.height)
        assertTrue(android.graphics.Color.alpha(art.getPixel(24, 24)) > 0)
        assertEquals(0, android.graphics.Color.alpha(art.getPixel(24, 2)))
    }

    @Test fun aPlayingBookPostsTheMediaNoteWhoseSeekBarReachesThePageAndEmptyStopsIt() {
        val controller = shell()
        val shell = controller.get()
        // A playing book is accepted and starts BookService, which the test then builds from the
        // queued intent.
        assertTrue(shell.bridge.bookSync(JSONObject().put("title", "Moby Dick").put("artist", "Melville").put("playing", true).toString()))
        val service = Robolectric.buildService(BookService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        shadowOf(Looper.getMainLooper()).idle()
        val note = shadowOf(nm).getNotification(29232)
        assertEquals("Moby Dick", note.extras.getString("android.title"))
        // The four actions appear in this order. Pause is offered because the synced state says
        // the book is playing.
        assertEquals(listOf(R.string.book_back, R.string.book_pause, R.string.book_ahead, R.string.book_close).map { app.getString(it) },
            note.actions.map { it.title.toString() })

        // System UI's media controls drive the session the note names.
        val controls = MediaController(app, note.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION, MediaSession.Token::class.java)!!).transportControls
        // 90500 ms reaches the page as 90.5, the position in seconds.
        controls.seekTo(90500)
        assertTrue(shell.heard("seek").contains("90.5"))
        controls.fastForward()
        assertTrue(shell.heard("ahead").contains("ahead"))
        controls.rewind()
        assertTrue(shell.heard("back").contains("back"))

        // An empty sync string stops the service and removes its notification.
        assertTrue(shell.bridge.bookSync(""))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(null, shadowOf(nm).getNotification(29232))
        // Played again before the stopped service is destroyed, the book starts a fresh one.
        assertTrue(shell.bridge.bookSync(JSONObject().put("title", "Moby Dick").put("playing", true).toString()))
        // A new start intent for BookService has been queued, rather than the old stopped instance
        // being reused.
        assertEquals(BookService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
        controller.pause().stop().destroy()
    }

    @Test fun healthReadSumsWhatAWatchAppWroteInTheGrantedLanesOnly() {
        val controller = shell()
        val shell = controller.get()
        assertEquals("ready", shell.bridge.healthStatus())
        // The user grants movement and heart, as the system's permission sheet does; rest is not granted.
        for (p in HealthLink.SCOPES.getValue("move") + HealthLink.SCOPES.getValue("heart"))
            app.packageManager.grantRuntimePermission(app.packageName, p, android.os.Process.myUserHandle())
        // Installing a package and taking a client from its context makes the records below carry
        // that package as their origin.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.watch" })
        val watch = HealthConnectClient.getOrCreate(app.createPackageContext("com.example.watch", 0))
        // Truncating to the hour means the run starts on a whole hour, at most two hours ago, and
        // ends 30 minutes later, before now.
        val start = Instant.now().minus(Duration.ofHours(2)).truncatedTo(ChronoUnit.HOURS) // a half-hour run that stays in one day
        val end = start.plus(Duration.ofMinutes(30))
        val at = { m: Long -> start.plus(Duration.ofMinutes(m)) }
        // All records use the offset in force at the run's start, which is also used to work out
        // the expected step day.
        val zone = ZoneId.systemDefault().rules.getOffset(start)
        // Records are marked as auto-recorded by a watch device, and the session is expected back
        // with wearable set to true.
        val worn = { Metadata.autoRecorded(Device(Device.TYPE_WATCH, null, null)) }
        // Heart samples fall at minutes 1, 11 and 21 with 120, 150 and 141 bpm, so the mean is 411
        // / 3 = 137 and the maximum is 150. The two step records add up to 1200 + 1800 = 3000. The
        // 5000.4 m distance comes back as 5000. Resting heart rate is 55, an hour before the run,
        // and the sleep runs from 10 h to 2 h before.
        runBlocking { watch.insertRecords(listOf(
            ExerciseSessionRecord(start, zone, end, zone, worn(), ExerciseSessionRecord.EXERCISE_TYPE_RUNNING),
            StepsRecord(start, zone, at(10), zone, 1200, worn()),
            StepsRecord(at(10), zone, end, zone, 1800, worn()),
            DistanceRecord(start, zone, end, zone, Length.meters(5000.4), worn()),
            HeartRateRecord(start, zone, end, zone, listOf(120L, 150L, 141L).mapIndexed { i, bpm -> HeartRateRecord.Sample(at(i * 10L + 1), bpm) }, worn()),
            RestingHeartRateRecord(at(-60), zone, 55, worn()),
            SleepSessionRecord(at(-600), zone, at(-120), zone, worn()))) }

        // Asks for everything since 24 hours ago, 86 400 000 ms, given as epoch milliseconds in a
        // Double.
        shell.bridge.healthRead((System.currentTimeMillis() - 86_400_000).toDouble())
        // The payload is the JSON between the dispatched script's "{detail:" and its closing
        // "}))".
        val data = JSONObject(shell.heard("'pearl:healthdata'").substringAfter("{detail:").removeSuffix("}))"))
        val run = data.getJSONArray("sessions").getJSONObject(0)
        assertEquals(listOf("run", "com.example.watch", 5000, 137, 150), listOf(run.get("kind"), run.get("origin"), run.get("metres"), run.get("bpm"), run.get("bpmMax")))
        assertTrue(run.getBoolean("wearable"))
        assertEquals(JSONArray().put(JSONObject().put("day", LocalDate.ofInstant(start, zone).toString()).put("count", 3000)).toString(), data.getJSONArray("steps").toString())
        assertEquals(55, data.getJSONArray("resting").getJSONObject(0).get("bpm"))
        assertEquals(0, data.getJSONArray("nights").length()) // rest was not granted: the night stays out
        controller.pause().stop().destroy()
    }

    @Test fun aStepCounterEventReachesThePageAsLiveSteps() {
        val controller = shell()
        val shell = controller.get()
        val sensors = shadowOf(shell.getSystemService(android.hardware.SensorManager::class.java))
        val counter = org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_STEP_COUNTER)
        sensors.addSensor(counter)
        // The permission is granted before stepsLiveStart, which returns true here.
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        assertTrue(shell.bridge.stepsLiveStart())
        // The counter reports running totals, so the readings 1200 and 1205 reach the page as 5
        // live steps.
        for (total in listOf(1200f, 1205f)) sensors.sendSensorEventToListeners(
            org.robolectric.shadows.SensorEventBuilder.newBuilder().setSensor(counter).setValues(floatArrayOf(total)).build())
        assertTrue(shell.heard("'pearl:stepslive'").endsWith("{detail:{\"steps\":5}}))"))
        shell.bridge.stepsLiveStop()
        controller.pause().stop().destroy()
    }

    @Test fun aScanWithNoBluetoothAdapterEndsAtOnce() {
        // With Bluetooth reported as unsupported, the scan sends its "scanned" event without
        // searching.
        org.robolectric.shadows.ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        val controller = shell()
        val shell = controller.get()
        shell.bridge.machinesScan()
        assertTrue(shell.heard("'pearl:ftms'").endsWith("{detail:{\"type\":\"scanned\"}}))"))
        controller.pause().stop().destroy()
    }

    @Test fun theEndOfNavigationReachesTheShell() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val controller = shell()
        val shell = controller.get()
        // The shell is in picture-in-picture before navigation starts, so the test can watch
        // whether it leaves when navigation ends.
        shell.enterPictureInPictureMode()
        assertTrue(shell.bridge.navStart(guide))
        Robolectric.buildService(NavService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(shadowOf(shell).isTaskMovedToBack) // navChanged(true): navigation keeps picture-in-picture
        shell.bridge.navEnd()
        shadowOf(Looper.getMainLooper()).idle()
        // navChanged(false): nothing wants picture-in-picture any more, so the shell leaves it.
        assertTrue(shadowOf(shell).isTaskMovedToBack)
        // The end event names the guide's id, t1.
        assertTrue(shell.heard("'pearl:nav'").contains("{\"act\":\"end\",\"id\":\"t1\"}"))
        controller.pause().stop().destroy()
    }

    @Test fun aNavigationStartPutsTheTripForTheWatch() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The cookie is set before the shell is built.
        CookieManager.getInstance().setCookie("https://messenger.example", "session=s1")
        val controller = shell()
        val watch = WearableStandIn.connect("w1", "Watch")
        assertTrue(controller.get().bridge.navStart(guide))
        // The watch's state item holds a JSON string whose trip field is the guide's note.
        assertEquals("to the harbour", JSONObject(watch.read(WearRelay.STATE)!!.getString("state")).getString("trip"))
        controller.get().bridge.navEnd()
        controller.pause().stop().destroy()
    }

    @Test fun musicListsAnotherAppsQueueAndSkipsAndPausesIt() {
        val controller = shell()
        // Installing another package and making a session in its context makes the player look
        // like another app's active media session.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.spotify.music" })
        val heard = mutableListOf<String>()
        val player = MediaSession(app.createPackageContext("com.spotify.music", 0), "player").apply {
            setCallback(object : MediaSession.Callback() {
                override fun onSkipToQueueItem(id: Long) { heard += "skip $id" }
                override fun onPause() { heard += "pause" }
            })
            setQueue(listOf("Intro", "Harbour").mapIndexed { i, title ->
                MediaSession.QueueItem(MediaDescription.Builder().setMediaId("m$i").setTitle(title).build(), 10L + i) })
            setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).setActiveQueueItemId(10).build())
            isActive = true
        }
        // Enabling MusicListener as a notification listener is the platform's condition for
        // reading other apps' active sessions.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", ComponentName(app, MusicListener::class.java).flattenToString())
        val bridge = controller.get().bridge
        assertEquals("""[{"id":"10","title":"Intro","now":true},{"id":"11","title":"Harbour"}]""", bridge.musicQueue())
        bridge.musicSkipTo("11")
        // Because the player's state is playing, the toggle key reaches it as pause.
        bridge.musicKey("toggle")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("skip 11", "pause"), heard)
        player.release()
        controller.pause().stop().destroy()
    }
}
