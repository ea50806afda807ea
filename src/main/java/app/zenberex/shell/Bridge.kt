package app.zenberex.shell

import android.webkit.JavascriptInterface
import app.zenberex.shell.security.AndroidRatchet3
import app.zenberex.shell.security.AndroidRatchet3Files
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import org.json.JSONArray
import org.json.JSONObject

/**
 * The page's way into the shell, registered as "PearlNative". Each member runs on the WebView's
 * bridge thread and hands its call to the part that does the work; answers that come later reach
 * the page as `pearl:*` events. Calls that start or show something run on the UI thread.
 */
class Bridge(private val activity: MainActivity) {
    private val attest by lazy { Attest(activity) }
    private val passport by lazy { Passport(activity) }
    /** Made on first use; released with the activity's voice parts. */
    private val hear = lazy { PearlHear(activity) }

    init {
        // Hearing ends with the activity.
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY && hear.isInitialized()) hear.value.release()
        })
        // Ratchet3's native-to-window channels reach the page as shell events.
        AndroidRatchet3.events = { name, detail -> activity.dispatchShellEvent(name, detail) }
        AndroidRatchet3Files.events = AndroidRatchet3.events
    }

    private fun ui(run: () -> Unit) = activity.runOnUiThread(run)

    // --- Launch hand-offs

    @JavascriptInterface fun takePendingConversation(): String = MainActivity.takePendingConversation()
    @JavascriptInterface fun takePendingAnswer(): Boolean = MainActivity.takePendingAnswer()
    @JavascriptInterface fun takePendingHold(): Boolean = MainActivity.takePendingHold()
    @JavascriptInterface fun takePendingCallback(): String = MainActivity.takePendingCallback()
    @JavascriptInterface fun takePendingTap(): String = MainActivity.takePendingTap()
    @JavascriptInterface fun takePendingNotice(): String = MainActivity.takePendingNotice()
    @JavascriptInterface fun takePendingReminder(): String = MainActivity.takePendingReminder()
    @JavascriptInterface fun takePendingApp(): String = MainActivity.takePendingApp()
    @JavascriptInterface fun takePendingDesk(): String = MainActivity.takePendingDesk()
    @JavascriptInterface fun takePendingDictate(): String = MainActivity.takePendingDictate()
    @JavascriptInterface fun takePendingShare(): String = MainActivity.takePendingShare()
    @JavascriptInterface fun takePendingShareData(): String = MainActivity.takePendingShareData()

    // --- Shell and window

    @JavascriptInterface fun bootPainted() = activity.bootPainted()
    @JavascriptInterface fun paintGround(raw: String) = activity.paintGround(raw)
    @JavascriptInterface fun setPip(json: String) = ui { activity.setPip(json) }
    @JavascriptInterface fun foldState(): String = activity.foldState()
    @JavascriptInterface fun lastRendererExit(): String = activity.lastRendererExit()
    @JavascriptInterface fun lastRendererDetail(): String = activity.lastRendererDetail()
    @JavascriptInterface fun wakeHold(reason: String, on: Boolean) = activity.wakeHold(reason, on)
    @JavascriptInterface fun openOutside(raw: String): Boolean = activity.openOutside(raw)
    @JavascriptInterface fun shareText(text: String, title: String): Boolean = activity.shareText(text, title)
    @JavascriptInterface fun printPage(name: String): Boolean = activity.printPage(name)
    @JavascriptInterface fun downloadUpdate(url: String): Boolean = activity.downloadUpdate(url)
    @JavascriptInterface fun requestLinkPreview(url: String) = activity.requestLinkPreview(url)
    @JavascriptInterface fun pdfPreviewBegin(id: String): Boolean = PdfPreview.begin(id)
    @JavascriptInterface fun pdfPreviewChunk(id: String, b64: String): Boolean = PdfPreview.chunk(id, b64)
    @JavascriptInterface fun pdfPreviewCancel(id: String) = PdfPreview.cancel(id)
    @JavascriptInterface fun requestPdfPreview(id: String) = activity.requestPdfPreview(id)
    @JavascriptInterface fun showOwnNote(tag: String, title: String, body: String, ongoing: Boolean): Boolean =
        activity.showOwnNote(tag, title, body, ongoing)
    @JavascriptInterface fun clearOwnNote(tag: String) = activity.clearOwnNote(tag)
    @JavascriptInterface fun sitePreview(url: String): Boolean = activity.sitePreview.value.open(url)
    @JavascriptInterface fun closeSitePreview() = activity.sitePreview.value.close(false)

    // --- Permissions and settings

    @JavascriptInterface fun permissionState(name: String): String = activity.permissionState(name)
    @JavascriptInterface fun permissionBlocked(name: String): Boolean = activity.permissionBlocked(name)
    @JavascriptInterface fun requestNamedPermission(name: String) = ui { activity.requestNamedPermission(name) }
    @JavascriptInterface fun askInContext(name: String) = ui { activity.askInContext(name) }
    @JavascriptInterface fun askPrecise() = ui { activity.askPrecise() }
    @JavascriptInterface fun openAppSettings() = ui { activity.openAppSettings() }
    @JavascriptInterface fun offerExactAlarms() = ui { activity.offerExactAlarms() }
    @JavascriptInterface fun batteryExempt(): Boolean = activity.batteryExempt()
    @JavascriptInterface fun requestBatteryExemption() = ui { activity.requestBatteryExemption() }
    @JavascriptInterface fun openAutostartSettings() = ui { activity.openAutostartSettings() }
    @JavascriptInterface fun openNotificationSettings() = ui { activity.openNotificationSettings() }

    // --- Native account and the platform shield

    @JavascriptInterface fun openProtectedSignIn(): Boolean = activity.openProtectedSignIn()
    @JavascriptInterface fun openProtectedAccount(): Boolean = activity.openProtectedAccount()
    @JavascriptInterface fun canOpenProtectedAccount(): Boolean = activity.canOpenProtectedAccount()
    @JavascriptInterface fun canOpenProtectedSignIn(): Boolean = activity.canOpenProtectedSignIn()
    @JavascriptInterface fun ratchet3Members(conversation: String, account: String): Boolean =
        activity.ratchet3Members(conversation, account)
    @JavascriptInterface fun confirmPending(): Boolean = activity.confirmPending()

    // Ratchet3 messaging; a send's, a delete's and the words' answers come back as pearl:ratchet3-done {id, ...}.
    private fun done(id: String, detail: JSONObject) =
        activity.dispatchShellEvent("pearl:ratchet3-done", detail.put("id", id).toString())
    @JavascriptInterface fun ratchet3Ready(): Boolean = AndroidRatchet3.ready(activity)
    @JavascriptInterface fun ratchet3Wake(): Boolean = AndroidRatchet3.wake(activity)
    @JavascriptInterface fun ratchet3Send(id: String, conversation: String, account: String, message: String, body: String, target: String): Boolean =
        AndroidRatchet3.send(activity, conversation, account, message, body, target.ifEmpty { null }) { done(id, JSONObject().put("ok", it)) }
    @JavascriptInterface fun ratchet3SendFiles(id: String, conversation: String, account: String, message: String, body: String, handles: String): Boolean {
        val list = try { JSONArray(handles).let { array -> List(array.length()) { array.getString(it) } } } catch (_: Exception) { return false }
        return AndroidRatchet3.sendFiles(activity, conversation, account, message, body, list) { done(id, JSONObject().put("ok", it)) }
    }
    @JavascriptInterface fun ratchet3Delete(id: String, conversation: String, account: String, message: String, target: String): Boolean =
        AndroidRatchet3.delete(activity, conversation, account, message, target) { done(id, JSONObject().put("ok", it)) }
    @JavascriptInterface fun ratchet3Read(conversation: String, message: String): String =
        AndroidRatchet3.read(activity, conversation, message) ?: ""
    @JavascriptInterface fun ratchet3Words(id: String, conversation: String, message: String) =
        AndroidRatchet3.words(activity, conversation, message) { done(id, JSONObject().put("words", it ?: JSONObject.NULL)) }
    @JavascriptInterface fun ratchet3Files(conversation: String, message: String): String =
        AndroidRatchet3.files(activity, conversation, message) ?: ""
    @JavascriptInterface fun ratchet3FileOpen(conversation: String, message: String, index: Int): String =
        AndroidRatchet3Files.open(activity, conversation, message, index)
    @JavascriptInterface fun ratchet3FileWrite(handle: String, base64: String): Boolean = AndroidRatchet3Files.write(handle, base64)
    @JavascriptInterface fun ratchet3FileSeal(handle: String): Boolean = AndroidRatchet3Files.seal(handle)
    @JavascriptInterface fun protectionStart() = activity.platformShield.value.start()
    @JavascriptInterface fun protectionStatus(): String = activity.platformShield.value.status()
    @JavascriptInterface fun protectionSecret(on: Boolean) = activity.platformShield.value.secret(on)
    @JavascriptInterface fun protectionTyping(on: Boolean) = activity.platformShield.value.typing(on)
    @JavascriptInterface fun protectionCopy(text: String): Boolean = activity.platformShield.value.copy(text)
    @JavascriptInterface fun protectionLinkPreviews(): Boolean = activity.platformShield.value.linkPreviews()

    // --- Confidential shield, custody and keys

    @JavascriptInterface fun confidentialShield(on: Boolean): Boolean = activity.confidential.shield(on)
    @JavascriptInterface fun confidentialChecks(): String = activity.confidential.checks()
    @JavascriptInterface fun confidentialMix(input: String): String = activity.confidential.mix(input)
    @JavascriptInterface fun confidentialForget() = activity.confidential.forget()
    @JavascriptInterface fun custodyRun(id: String, op: String, args: String) = CustodyHost.run(activity, id, op, args)
    @JavascriptInterface fun custodyTake(id: String): String = CustodyHost.take(id) ?: ""
    @JavascriptInterface fun attest(id: String, message: String) { attest.attest(id, message) }
    @JavascriptInterface fun attestSign(id: String, message: String) { attest.sign(id, message) }
    @JavascriptInterface fun attestOnce(id: String, message: String) { attest.once(id, message) }
    @JavascriptInterface fun attestForget() { attest.forget() }
    @JavascriptInterface fun deviceKeyStatus(): String = activity.deviceKeys.status()
    @JavascriptInterface fun deviceKeyCreate(request: String, options: String) = activity.deviceKeys.create(request, options)
    @JavascriptInterface fun deviceKeyGet(request: String, options: String) = activity.deviceKeys.get(request, options)
    @JavascriptInterface fun deviceKeyForget(id: String) = activity.deviceKeys.forget(id)
    @JavascriptInterface fun passportState(): String = passport.state()
    @JavascriptInterface fun passportOpen() = passport.open()
    @JavascriptInterface fun passportSend(id: String, apdu: String) = passport.send(id, apdu)
    @JavascriptInterface fun passportClose() = passport.close()
    @JavascriptInterface fun ageAsk() = AgeBand.ask(activity)
    @JavascriptInterface fun ageBand(): String = AgeBand.band

    // --- Health, steps, machines, music, book

    @JavascriptInterface fun healthStatus(): String = activity.health.status()
    @JavascriptInterface fun healthCheck() = activity.health.check()
    @JavascriptInterface fun healthAsk(scope: String) = ui { activity.health.ask(scope) }
    @JavascriptInterface fun healthRead(sinceMs: Double) = activity.health.read(sinceMs)
    @JavascriptInterface fun healthManage(): Boolean = activity.health.manage()
    @JavascriptInterface fun healthInstall(): Boolean = activity.health.install()
    @JavascriptInterface fun healthDisconnect() = activity.health.disconnect()
    @JavascriptInterface fun stepsLiveStart(): Boolean = LiveSteps.start(activity)
    @JavascriptInterface fun stepsLiveStop() = LiveSteps.stop(activity)
    @JavascriptInterface fun machinesScan() = Machines.scan(activity)
    @JavascriptInterface fun machinesJoin(id: String) = Machines.join(activity, id)
    @JavascriptInterface fun machinesStop() = Machines.stop()
    @JavascriptInterface fun musicInstalled(): String = Music.installed(activity)
    @JavascriptInterface fun musicOpen(id: String): Boolean = Music.open(activity, id)
    @JavascriptInterface fun musicKey(key: String) = Music.key(activity, key)
    @JavascriptInterface fun musicQueue(): String = Music.queue(activity)
    @JavascriptInterface fun musicSkipTo(id: String) = Music.skipTo(activity, id)
    @JavascriptInterface fun musicNow(): String = Music.now(activity)
    @JavascriptInterface fun musicNames() = ui { Music.names(activity) }
    @JavascriptInterface fun bookSync(json: String): Boolean = BookService.sync(activity, json)

    // --- Voice: on-device speech, wake word, hearing, platform speech

    @JavascriptInterface fun voiceState(): String = activity.voice.value.state()
    @JavascriptInterface fun voiceGet(json: String): Boolean = activity.voice.value.get(json)
    @JavascriptInterface fun voiceGuess(json: String): Boolean = activity.voice.value.guess(json)
    @JavascriptInterface fun voiceCancel() = activity.voice.value.cancel()
    @JavascriptInterface fun voiceRemove(json: String): Boolean = activity.voice.value.remove(json)
    @JavascriptInterface fun voiceReady(voice: String): Boolean = activity.voice.value.ready(voice)
    @JavascriptInterface fun voiceSpeak(id: String, neural: String): Boolean = try {
        activity.voice.value.speak(id, JSONObject(neural))
    } catch (_: Exception) { false }
    @JavascriptInterface fun voiceStop() = activity.voice.value.stop()
    @JavascriptInterface fun wakeState(): String = activity.wake.value.state()
    @JavascriptInterface fun wakeGet(json: String): Boolean = activity.wake.value.get(json)
    @JavascriptInterface fun wakeCancel() = activity.wake.value.cancel()
    @JavascriptInterface fun wakeRemove(json: String): Boolean = activity.wake.value.remove(json)
    @JavascriptInterface fun wakeListen(json: String): Boolean = activity.wake.value.listen(json)
    @JavascriptInterface fun wakeEnroll(json: String): Boolean = activity.wake.value.enroll(json)
    @JavascriptInterface fun hearReady(): Boolean = hear.value.ready()
    @JavascriptInterface fun hearState(): String = hear.value.state()
    @JavascriptInterface fun hearGet(): Boolean = hear.value.get()
    @JavascriptInterface fun hearCancelGet() = hear.value.cancelGet()
    @JavascriptInterface fun hearRemove(): Boolean = hear.value.remove()

    /** What is heard comes back as `pearl:heard` {id, t, text?, level?, error?}. */
    @JavascriptInterface fun hearListen(id: String, tag: String, answer: Boolean, names: String): Boolean {
        val list = try {
            JSONArray(names).let { array -> (0 until array.length()).map { array.optString(it) } }
        } catch (_: Exception) { emptyList() }
        return hear.value.listen(id, tag, answer, list, heard(id))
    }
    @JavascriptInterface fun hearStop() = hear.value.stop()
    @JavascriptInterface fun hearCancel() = hear.value.cancel()
    @JavascriptInterface fun speechStart(tag: String) = activity.speech.value.start(tag)
    @JavascriptInterface fun speechStop() = activity.speech.value.stop()
    @JavascriptInterface fun recordFocus(on: Boolean) = RecordFocus.hold(activity, on)
    @JavascriptInterface fun haptic(tier: String, fallback: String): Boolean {
        val pattern = try {
            JSONArray(fallback).let { array -> LongArray(array.length()) { array.optLong(it) } }
        } catch (_: Exception) { LongArray(0) }
        return Haptic.play(activity, tier, pattern)
    }

    private fun heard(id: String) = object : PearlHear.Out {
        override fun send(t: String, text: String?, level: Double?, error: String?) {
            val detail = JSONObject().put("id", id).put("t", t)
            text?.let { detail.put("text", it) }
            level?.let { detail.put("level", it) }
            error?.let { detail.put("error", it) }
            activity.dispatchShellEvent("pearl:heard", detail.toString())
        }
    }

    // --- Calls

    @JavascriptInterface fun callAudioBegin(onSpeaker: Boolean, withVideo: Boolean, id: String): Boolean =
        CallAudio.begin(activity, onSpeaker, withVideo, id.ifEmpty { null })
    @JavascriptInterface fun callAudioEnd() = CallAudio.end(activity)
    @JavascriptInterface fun callAudioRoute(onSpeaker: Boolean): Boolean = CallAudio.route(activity, onSpeaker)
    @JavascriptInterface fun callAudioRouteTo(id: String): Boolean = CallAudio.routeTo(activity, id)
    @JavascriptInterface fun callAudioRoutes(): String = CallAudio.routesJson(activity)
    @JavascriptInterface fun callAudioVideo(on: Boolean) = CallAudio.setVideo(activity, on)
    @JavascriptInterface fun callAudioEarpiece(): Boolean = CallAudio.hasEarpiece(activity)
    @JavascriptInterface fun callAudioInCall(): Boolean = CallAudio.inCall
    @JavascriptInterface fun recordingStart() = CallService.start(activity, recording = true)
    @JavascriptInterface fun recordingStop() = CallService.stop(activity, recording = true)
    @JavascriptInterface fun callNote(text: String) = CallService.note(activity, text)
    @JavascriptInterface fun callPark(id: String, on: Boolean) = CallService.park(activity, id, on)
    @JavascriptInterface fun callParked(id: String): Boolean = CallService.parked(id)
    @JavascriptInterface fun callRemainsAfter(id: String): Boolean = CallService.remainsAfter(activity, id)
    @JavascriptInterface fun pushToken(): String = PushRoute.token(activity)
    @JavascriptInterface fun telecomSupported(): Boolean = PearlTelecom.supported
    @JavascriptInterface fun telecomVoip(): Boolean = PearlTelecom.voip
    @JavascriptInterface fun telecomIncoming(id: String, fromName: String, mode: String): Boolean =
        PearlTelecom.incoming(activity, id, fromName, mode)
    @JavascriptInterface fun telecomPlace(id: String, video: Boolean, name: String): Boolean =
        PearlTelecom.place(activity, id, video, name)
    @JavascriptInterface fun telecomOutgoing(id: String, video: Boolean, name: String): Boolean =
        PearlTelecom.outgoing(activity, id, video, name)
    @JavascriptInterface fun telecomAnswer(id: String, video: Boolean, name: String): Boolean =
        PearlTelecom.answer(activity, id, video, name)
    @JavascriptInterface fun telecomPark(id: String, on: Boolean) = PearlTelecom.park(id, on)
    @JavascriptInterface fun telecomActive(id: String) = PearlTelecom.active(id)
    @JavascriptInterface fun telecomResume(id: String) = PearlTelecom.resume(id)
    @JavascriptInterface fun telecomMuted(on: Boolean) = PearlTelecom.muted(activity, on)
    @JavascriptInterface fun telecomVideo(on: Boolean) = PearlTelecom.video(on)
    @JavascriptInterface fun telecomEnd(id: String, cause: Int) = PearlTelecom.end(id, cause)
    @JavascriptInterface fun telecomEndUnanswered(id: String, cause: Int) = PearlTelecom.endUnanswered(id, cause)
    @JavascriptInterface fun telecomEndAll(cause: Int) = PearlTelecom.endAll(cause)

    // --- Location and SOS

    @JavascriptInterface fun liveShareStart(json: String): Boolean = LiveShareService.start(activity, json)
    @JavascriptInterface fun liveShareStop(messageId: String, end: Boolean): Boolean = LiveShareService.stop(messageId, end)
    @JavascriptInterface fun liveShareClose(messageId: String, rooms: String): Boolean {
        val list = try {
            JSONArray(rooms).let { array -> (0 until array.length()).map { array.optString(it) } }
        } catch (_: Exception) { return false }
        return LiveShareService.close(messageId.ifEmpty { null }, list)
    }
    @JavascriptInterface fun liveShareState(): String = LiveShareService.state()
    @JavascriptInterface fun liveShareSignedOut() = LiveShareService.signedOut()
    @JavascriptInterface fun sosAdopt(json: String) = SosLock.adopt(activity, json)
    @JavascriptInterface fun sosState(): String = SosLock.state(activity)

    /** The answer comes as `pearl:sossafe` {ok}. */
    @JavascriptInterface fun sosSafe() = SosLock.safe(activity) { ok ->
        activity.dispatchShellEvent("pearl:sossafe", JSONObject().put("ok", ok).toString())
    }

    /** [fix] is {lat, lon, accuracy, at} from the page, or blank to locate afresh. */
    @JavascriptInterface fun sosRaise(fix: String, silent: Boolean) {
        val quick = try {
            JSONObject(fix).let { LiveShareService.Fix(it.getDouble("lat"), it.getDouble("lon"), it.optDouble("accuracy", 999.0), it.getLong("at")) }
        } catch (_: Exception) { null }
        SosLock.raise(activity, quick, silent)
    }
    @JavascriptInterface fun sosBattery(): Int = SosLock.battery(activity)
    @JavascriptInterface fun sosLastFix(): String = SosLock.lastFix(activity)?.let { LiveShareService.fixJson(it).toString() } ?: ""
    @JavascriptInterface fun sosSignedOut() = SosLock.signedOut(activity)
    @JavascriptInterface fun sosKeysSync(json: String): Boolean = SosKeys.sync(activity, json)
    @JavascriptInterface fun navStart(json: String): Boolean = NavService.start(activity, json)
    @JavascriptInterface fun navEnd() = NavService.end(activity)

    // --- Stores the page keeps in step

    @JavascriptInterface fun reminderSchedule(id: String, at: Double, label: String, conversationId: String): Boolean =
        Reminders.schedule(activity, id, at.toLong(), label, conversationId)
    @JavascriptInterface fun reminderScheduleNote(json: String): Boolean = try {
        Reminders.scheduleNote(activity, json)
    } catch (_: Exception) { false }
    @JavascriptInterface fun reminderCancel(id: String) = Reminders.cancel(activity, id)
    @JavascriptInterface fun reminderPeekActs(): String = Reminders.peekActs(activity)
    @JavascriptInterface fun reminderTakeActs(): String = Reminders.takeActs(activity)
    @JavascriptInterface fun reminderClearAll() = Reminders.clearAll(activity)
    @JavascriptInterface fun reminderExact(): Boolean = Reminders.exact(activity)
    @JavascriptInterface fun notifyKindsKeep(json: String) {
        try { NotifyKinds.keep(activity, JSONObject(json)) } catch (_: Exception) { }
    }
    @JavascriptInterface fun notifyKindsClear() = NotifyKinds.clear(activity)
    @JavascriptInterface fun pairSync(json: String): Boolean = PairStore.sync(activity, json).also { if (it) WearRelay.push(activity) }
    @JavascriptInterface fun pairClear() { PairStore.clear(activity); WearRelay.push(activity) }
    @JavascriptInterface fun quickSync(json: String): Boolean = QuickStore.sync(activity, json)
    @JavascriptInterface fun quickClear() = QuickStore.clear(activity)
    @JavascriptInterface fun sendKeysSync(json: String): Boolean = SendKeys.sync(activity, json)
    @JavascriptInterface fun sendKeysClear() = SendKeys.clear(activity)
    @JavascriptInterface fun sendKeysHas(id: String): Boolean = SendKeys.has(activity, id)
    @JavascriptInterface fun routeKeep(json: String) = RouteKeeper.keep(json)
    @JavascriptInterface fun routeState(): String = RouteKeeper.state()
    @JavascriptInterface fun routeOnRoute(): Boolean = RouteKeeper.onRoute()
    @JavascriptInterface fun socketPortLearn(port: Int) = SocketPort.learn(activity, port)
}
