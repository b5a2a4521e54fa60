/*
 * Drives the download notification layer through JsHost. It covers the React module that starts,
 * updates and stops DownloadService, and the service itself with its foreground notification and
 * timeout. It also covers the command receiver, whose pending intents pause, resume, retry and
 * cancel Android-owned rows, and the broadcasts that reach JS as events. Rows are set up and read
 * with SQL on downloads.db, and queued service commands and receiver work run through
 * startRequestedServices and idleUntil. DownloadServiceSession keeps its flags for the whole
 * process, so they are reset after each test. The last tests call the parsing and policy rules
 * directly.
 */
package com.fenrolor.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The service module, the foreground service, the command receiver and the JS notification actions. */
class NotificationHostsTest : HostTest() {
    /**
     * These are getters, so they are looked up on each use and follow host, which is created
     * lazily the first time a test touches it.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val jobScheduler get() = app.getSystemService(JobScheduler::class.java)!!

    @After
    fun resetSession() {
        // The session flags outlive a test, so they are cleared here. The next test then starts
        // with no session, no foreground service and no timeout.
        DownloadServiceSession.sessionActive = false
        DownloadServiceSession.serviceForeground = false
        DownloadServiceSession.timedOut = false
    }

    /**
     * Builds the JSON string that the module and the service take: a total count, a fixed overall
     * progress of 50, and the given items in order.
     */
    private fun payload(count: Int, vararg items: JSONObject) =
        JSONObject().put("count", count).put("progress", 50).put("items", JSONArray(items.toList())).toString()

    /**
     * One item as JS sends it. Tests add received, total, speed or state to it where they need
     * them.
     */
    private fun item(id: String, name: String, progress: Int) =
        JSONObject().put("id", id).put("name", name).put("progress", progress)

    /**
     * Title and text are read from the notification's extras, the same place the shadow's
     * notifications keep them.
     */
    private val Notification.title get() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private val Notification.text get() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    /**
     * single fails the test if no action, or more than one action, has this title.
     */
    private fun Notification.action(title: String): PendingIntent = actions.single { it.title == title }.actionIntent

    /**
     * Reads the lifecycle columns of one download as a list, so a test can compare status, attempt
     * and stop reason in one assertion.
     */
    private fun row(uid: String): List<Any?> =
        host.query("SELECT status, nativeAttempt, nativeStopReason FROM downloads WHERE downloadUid = ?", uid) {
            it.moveToFirst()
            listOf(it.getString(0), it.getLong(1), it.getString(2))
        }

    /**
     * Each row is Android-owned at attempt 2 with the given status, and createdAt is taken from
     * the uid, so every row gets a distinct value.
     */
    private fun androidRows(status: String, vararg uids: String) = uids.forEach {
        host.sql("INSERT INTO downloads (downloadUid, executionOwner, status, nativeAttempt, createdAt) VALUES (?, 'android', ?, 2, ?)", it, status, it.toLong())
    }

    @Test
    fun serviceModuleShowsProgressInTheForegroundServiceAndThePausedNotification() {
        val module = host.module<DownloadServiceModule>()
        // Runs checkNotificationPermission and returns the value it resolved with.
        fun permission() = JsPromise().also(module::checkNotificationPermission).value
        // One item with byte counts and a speed. It has 600 bytes left at 2048 per second, which
        // is under a second and is shown as "1 s left" below.
        val single = JSONObject(payload(1, item("7", "clip", 40))).apply {
            getJSONArray("items").getJSONObject(0).put("received", 400).put("total", 1000).put("speed", 2048)
        }.toString()

        // POST_NOTIFICATIONS has not been granted, so the start request is dropped and no service
        // intent is queued.
        module.startDownloadService(single)
        assertEquals(false, permission())
        assertNull(shadowOf(app).nextStartedService)

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(true, permission())
        module.startDownloadService(single)
        // Runs the queued START, so the service is created and posts its foreground notification.
        host.startRequestedServices()
        val service = host.services.getValue(DownloadService::class.java).get()
        val shown = shadowOf(service).lastForegroundNotification
        assertEquals("clip", shown.title)
        // With one item, the title is the file name. Only the start of the text (the percent) and
        // its end (the time left) are pinned.
        assertTrue(shown.text, shown.text.startsWith("40% · ") && shown.text.endsWith(" · 1 s left"))
        assertEquals(listOf("Pause", "Cancel"), shown.actions.map { it.title })
        assertTrue(DownloadServiceSession.serviceForeground)

        // Three files but only two items. The expanded lines list each item, show a blank name as
        // Untitled and a queued item by its state, and the one file not listed becomes "+1 more".
        module.updateDownloadService(payload(3, item("7", "clip", 60), item("8", "", 0).put("state", "queued")))
        host.startRequestedServices()
        // The update is handed to the instance already running, not to a new service.
        assertSame(service, host.services.getValue(DownloadService::class.java).get())
        val updated = shadowOf(service).lastForegroundNotification
        assertEquals("Downloading 3 files · 50%", updated.title)
        assertEquals(listOf("clip · 60%", "Untitled · Queued"), updated.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)!!.map { "$it" })
        assertEquals("+1 more", updated.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString())

        // The paused notification is separate from the service. Its text uses the payload's count.
        module.showPausedNotification(payload(2, item("7", "clip", 60), item("8", "song", 10)))
        assertEquals("2 downloads paused", notifications.getNotification(DownloadProgressNotifications.PAUSED_ID).text)
        // A payload that is not JSON clears the paused notification instead of leaving the old one
        // shown.
        module.showPausedNotification("{not json")
        assertNull(notifications.getNotification(DownloadProgressNotifications.PAUSED_ID))
        module.showPausedNotification(payload(1, item("7", "clip", 60)))
        module.clearPausedNotification()
        assertNull(notifications.getNotification(DownloadProgressNotifications.PAUSED_ID))

        // stopDownloadService queues a stop for DownloadService.
        module.stopDownloadService()
        assertEquals(DownloadService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // After the stop, an update is dropped rather than starting the service again.
        module.updateDownloadService(single)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun downloadServiceStartsUpdatesStopsAndEndsForGoodOnTimeout() {
        // Created directly, without any command. On creation the service already runs in the
        // foreground with a placeholder text and a single Dismiss action.
        val service = Robolectric.buildService(DownloadService::class.java).create()
        val shadow = shadowOf(service.get())
        assertEquals("Preparing download…", shadow.lastForegroundNotification.text)
        assertEquals(listOf("Dismiss"), shadow.lastForegroundNotification.actions.map { it.title })
        // Each command goes to the same instance with start id 1, and the payload travels as the
        // "payload" extra.
        fun command(action: String, body: String? = null) =
            service.withIntent(Intent(app, DownloadService::class.java).setAction(action).putExtra("payload", body)).startCommand(0, 1)

        // An UPDATE before any START makes the service stop itself and leave the foreground.
        command("UPDATE", payload(1, item("7", "clip", 10)))
        assertTrue(shadow.isStoppedBySelf)
        assertFalse(DownloadServiceSession.serviceForeground)
        command("START", payload(1, item("7", "clip", 10)))
        // Progress -1 shows the placeholder text under the item's name.
        command("UPDATE", payload(1, item("7", "clip", -1)))
        assertEquals(listOf("clip", "Preparing download…"), shadow.lastForegroundNotification.let { listOf(it.title, it.text) })
        assertTrue(DownloadServiceSession.serviceForeground)
        // With a session started, STOP ends both the session and the foreground state.
        DownloadServiceSession.onExplicitStart()
        command("STOP")
        assertFalse(DownloadServiceSession.sessionActive)
        assertFalse(DownloadServiceSession.serviceForeground)

        val timedOut = Robolectric.buildService(DownloadService::class.java).create()
        timedOut.withIntent(Intent().setAction("START")).startCommand(0, 1)
        DownloadServiceSession.onExplicitStart()
        // onTimeout stops the service and marks the session timed out. After that, updateAction
        // gives null, and a late START posts no foreground notification.
        timedOut.get().onTimeout(1, 1)
        assertTrue(shadowOf(timedOut.get()).isStoppedBySelf && DownloadServiceSession.timedOut)
        assertNull(DownloadServiceSession.updateAction())
        timedOut.withIntent(Intent().setAction("START").putExtra("payload", payload(1, item("7", "late", 5)))).startCommand(0, 2)
        assertFalse(DownloadServiceSession.serviceForeground)
        assertNull(shadowOf(timedOut.get()).lastForegroundNotification)
    }

    @Test
    fun commandReceiverRunsOneDownloadsCommandAndPauseAllFromTheNotifications() {
        // Rows 41 and 43 wait as pending and 42 is paused; all three are Android-owned at attempt
        // 2.
        androidRows("pending", "41", "43")
        androidRows("paused", "42")
        val paused = { notifications.getNotification(PAUSED_ID) }

        // Pausing 41 from its notification moves it to paused at attempt 3 with reason
        // notification-paused. The paused notification then counts 41 and 42.
        DownloadCommandReceiver.commandPendingIntent(app, "41", DownloadCommandAction.PAUSE).send()
        assertTrue(host.idleUntil { paused()?.text == "2 downloads paused" })
        assertEquals(listOf("paused", 3L, "notification-paused"), row("41"))
        // With several downloads paused, the notification offers only Resume all.
        assertEquals(listOf("Resume all"), paused()!!.actions.map { it.title })

        // Shown for a single download, it offers Resume and Cancel for that download.
        DownloadNotificationController(app).showPaused(listOf("42"))
        assertEquals(listOf("Resume", "Cancel"), paused()!!.actions.map { it.title })
        paused()!!.action("Resume").send()
        // Once resumed, the paused notification is rebuilt for the one download still paused.
        assertTrue(host.idleUntil { paused()?.let { shadowOf(it.action("Resume")).savedIntent.getStringExtra("download_uid") } == "41" })
        // Resume puts 42 back to pending with its attempt still at 2 and its reason cleared, and
        // schedules the UIDT job.
        assertEquals(listOf("pending", 2L, ""), row("42"))
        assertEquals(DownloadUidtScheduler.JOB_ID, jobScheduler.allPendingJobs.single().id)

        // Pause all pauses the rows that are active again, 42 and 43; together with 41, three are
        // now paused.
        DownloadCommandReceiver.pauseActivePendingIntent(app).send()
        assertTrue(host.idleUntil { paused()?.text == "3 downloads paused" })
        assertEquals(listOf(listOf("paused", 3L, "notification-paused"), listOf("paused", 3L, "notification-paused")), listOf(row("42"), row("43")))

        // A command naming no download is dropped.
        app.sendBroadcast(Intent(app, DownloadCommandReceiver::class.java).setAction("com.fenrolor.app.DOWNLOAD_COMMAND").putExtra("download_command", "cancel"))
        // Cancelling the paused 41 ends it in error, and 42 keeps its paused state.
        DownloadCommandReceiver.commandPendingIntent(app, "41", DownloadCommandAction.CANCEL).send()
        assertTrue(host.idleUntil { row("41")[0] == "error" })
        assertEquals("paused", row("42")[0])
    }

    @Test
    fun resumeAllClearsThePausedNotificationOnlyWhenTheDownloadsRunAgain() {
        // Row 55 is in error so that it can be retried later as an ordering marker.
        androidRows("paused", "51", "52")
        androidRows("error", "55")
        val controller = DownloadNotificationController(app)
        controller.showPaused(listOf("51", "52"))
        // Resume all sets both rows to pending. The paused notification disappears once they run
        // again.
        notifications.getNotification(PAUSED_ID).action("Resume all").send()
        assertTrue(host.idleUntil { row("52")[0] == "pending" })
        assertEquals(listOf("pending", 2L, ""), row("51"))
        assertTrue(host.idleUntil { notifications.getNotification(PAUSED_ID) == null })

        jobScheduler.cancelAll()
        // From here the scheduler refuses the UIDT job, so resume all cannot schedule anything.
        shadowOf(jobScheduler).failOnJob(DownloadUidtScheduler.JOB_ID)
        androidRows("paused", "53", "54")
        controller.showPaused(listOf("53", "54"))
        notifications.getNotification(PAUSED_ID).action("Resume all").send()
        // Commands run in order on one thread: once the retry after it has run, resume all has too.
        DownloadCommandReceiver.commandPendingIntent(app, "55", DownloadCommandAction.RETRY).send()
        assertTrue(host.idleUntil { row("55")[2] == "resume-schedule-schedule-rejected" })
        // A refused schedule pauses 53 again at attempt 3, and its reason carries the notification
        // prefix in front of schedule-rejected.
        assertEquals(listOf("paused", 3L, "notification-schedule-schedule-rejected"), row("53"))
        // Both rows stay paused, so the paused notification is still shown with a count of two.
        assertEquals("2 downloads paused", notifications.getNotification(PAUSED_ID)?.text)
    }

    @Test
    fun jsOwnedNotificationActionsReachJsAsEvents() {
        // single fails here unless exactly one DownloadNotificationsModule is registered.
        host.module<DownloadNotificationsModule>()
        val active = DownloadProgressNotifications(app).buildActive(
            DownloadServicePayload.parse(payload(2, item("7", "clip", 30), item("8", "song", 70))),
        )
        // A bare command broadcast without extras must produce no event. Only one event, from
        // Pause all, is expected below.
        app.sendBroadcast(Intent(DownloadNotificationIntents.ACTION_COMMAND).setPackage(app.packageName))
        active.action("Pause all").send()

        // Pause all on the active notification reaches JS as a single event carrying the pause
        // command and the ids of every item in the payload.
        assertTrue(host.idleUntil { host.eventsNamed(DownloadNotificationsModule.EVENT).isNotEmpty() })
        val event = host.eventsNamed(DownloadNotificationsModule.EVENT).single() as JSONObject
        assertEquals("pause", event.getString("command"))
        assertEquals(listOf("7", "8"), event.getJSONArray("ids").let { ids -> List(ids.length(), ids::getString) })
    }

    @Test
    fun serviceRulesKeepOneSessionAndParsePayloadsForgivingly() {
        val calls = mutableListOf<String>()
        // The two callbacks record removing the notification and stopping the service, in that
        // order.
        val lifecycle = DownloadServiceLifecycle({ calls += "remove" }, { calls += "stop" })
        // An UPDATE with no session removes and stops. START shows, and the following UPDATE shows
        // again.
        lifecycle.onCommand("UPDATE") { calls += "show" }
        lifecycle.onCommand("START") { calls += "show" }
        lifecycle.onCommand("UPDATE") { calls += "show" }
        assertTrue(lifecycle.isActive)
        // A show that throws passes the exception on and tears the session down.
        assertEquals(IllegalStateException::class.java, runCatching { lifecycle.onCommand("UPDATE") { error("no notification") } }.exceptionOrNull()?.javaClass)
        assertFalse(lifecycle.isActive)
        // onDestroy tears down once more, and a START after it shows nothing, which the recorded
        // list confirms.
        lifecycle.onDestroy()
        lifecycle.onCommand("START") { calls += "show" }
        assertEquals(listOf("remove", "stop", "show", "show", "remove", "stop", "remove", "stop"), calls)

        // No session gives null. A foreground service gives UPDATE even after a timeout. Without
        // the foreground, a timeout gives null and no timeout gives START.
        assertEquals(
            listOf(null, "UPDATE", null, "START"),
            listOf(
                DownloadServiceSession.updateAction(sessionActive = false, serviceForeground = true, timedOut = false),
                DownloadServiceSession.updateAction(sessionActive = true, serviceForeground = true, timedOut = true),
                DownloadServiceSession.updateAction(sessionActive = true, serviceForeground = false, timedOut = true),
                DownloadServiceSession.updateAction(sessionActive = true, serviceForeground = false, timedOut = false),
            ),
        )

        // A count of 0 reads as 1 and progress 140 is limited to 100. The empty id is dropped. The
        // item without an id and the plain number are skipped.
        val parsed = DownloadServicePayload.parse(
            """{"count":0,"progress":140,"ids":["", "9"],"items":[{"name":"no id"},{"id":"7","state":"queued"},3]}""",
        )!!
        assertEquals(listOf(1, 100, listOf("9")), listOf(parsed.count, parsed.progress, parsed.ids))
        // The queued item keeps its id, with an empty name and default numbers.
        assertEquals(DownloadServiceItem("7", "", true, -1, 0.0, 0, 0), parsed.items.single())
        // When the payload has no ids, they are taken from the items.
        assertEquals(listOf("7"), DownloadServicePayload.parse("""{"items":[{"id":"7"}]}""")!!.ids)
        // Blank text and a JSON array are both rejected with null.
        assertNull(DownloadServicePayload.parse(" "))
        assertNull(DownloadServicePayload.parse("[1]"))
    }

    @Test
    fun notificationRulesCountDownThePercentsTheEtaAndWhenToNotify() {
        fun eta(received: Long, total: Long, speed: Double) = DownloadNotificationPolicy.eta(received, total, speed)
        // percent keeps values in 0..100: -5 becomes 0 and 250 becomes 100.
        assertEquals(listOf(0, 100, 42), listOf(-5, 250, 42).map(DownloadNotificationPolicy::percent))
        // There is no ETA when there is nothing to download or when the speed is not a number.
        assertNull(eta(0, 0, 10.0))
        assertNull(eta(0, 100, Double.NaN))
        // When received is past total, the ETA is zero with no unit.
        assertEquals(DownloadNotificationPolicy.Eta(null, 0), eta(200, 100, 10.0))
        // 5 bytes at 10 per second is half a second, shown as 1 second.
        assertEquals(DownloadNotificationPolicy.Eta(DownloadNotificationPolicy.EtaUnit.SECONDS, 1), eta(0, 5, 10.0))
        // 3 599 bytes left at 1 per second is just under an hour, shown as 59 minutes.
        assertEquals(DownloadNotificationPolicy.Eta(DownloadNotificationPolicy.EtaUnit.MINUTES, 59), eta(1, 3_600, 1.0))
        // 7 260 seconds is shown as 2 hours and 1 minute.
        assertEquals(DownloadNotificationPolicy.Eta(DownloadNotificationPolicy.EtaUnit.HOURS, 2, 1), eta(0, 7_260, 1.0))

        // A failure in the background notifies when notifications are on and no retry is pending.
        // The foreground, notifications turned off, a pending retry or a cancel each keep it
        // silent.
        assertTrue(DownloadOutcomePolicy.shouldNotify("failed", foreground = false, enabled = true, retryPending = false))
        assertFalse(DownloadOutcomePolicy.shouldNotify("completed", foreground = true, enabled = true, retryPending = false))
        assertFalse(DownloadOutcomePolicy.shouldNotify("completed", foreground = false, enabled = false, retryPending = false))
        assertFalse(DownloadOutcomePolicy.shouldNotify("failed", foreground = false, enabled = true, retryPending = true))
        assertFalse(DownloadOutcomePolicy.shouldNotify("cancelled", foreground = false, enabled = true, retryPending = false))

        // A stop by the user or by the app does not reschedule; a timeout or a lost connectivity
        // constraint does.
        assertEquals(
            listOf(false, false, true, true),
            listOf(JobParameters.STOP_REASON_USER, JobParameters.STOP_REASON_CANCELLED_BY_APP, JobParameters.STOP_REASON_TIMEOUT, JobParameters.STOP_REASON_CONSTRAINT_CONNECTIVITY)
                .map(DownloadUidtStopPolicy::wantsReschedule),
        )
    }

    private companion object {
        /** DownloadNotificationController's paused notification (native downloads). */
        const val PAUSED_ID = 1008
    }
}
