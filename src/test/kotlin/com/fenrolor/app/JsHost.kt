package com.fenrolor.app

import android.app.Service
import android.os.Looper
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.liulishuo.okdownload.OkDownload
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowStatFs

/**
 * Does what React Native's host and the JS side do around the modules: creates downloads.db from
 * the shipped schema, takes the context and the modules from MainApplication's React Native host,
 * records every event they emit, and runs the services they ask for, which Robolectric only records.
 */
class JsHost(val app: MainApplication = RuntimeEnvironment.getApplication() as MainApplication) {
    /**
     * Properties initialise in declaration order, so the database file exists before the context
     * and modules below are taken from the host.
     */
    val databaseFile: File = createDatabase(app)
    /**
     * Modules may emit from other threads while a test filters the list. A copy-on-write list lets
     * eventsNamed iterate without locking.
     */
    val events = CopyOnWriteArrayList<Pair<String, Any?>>()
    val context = app.reactNativeHost.reactApplicationContext.apply {
        // Native maps and arrays are stored as org.json values, so tests compare plain JSON rather
        // than bridge objects.
        attachHost { name, data -> events += name to plain(data) }
    }
    /**
     * Keyed by each module's getName(); with a duplicate name, associateBy keeps the last module.
     */
    val modules: Map<String, NativeModule> = app.reactNativeHost.nativeModules.associateBy { it.getName() }

    /** The running instance of each service class: Android hands later commands to it. */
    val services = mutableMapOf<Class<*>, ServiceController<Service>>()
    /**
     * Counts across all services, so every start command gets a distinct, rising id.
     */
    private var startId = 0

    init {
        // Robolectric's file system reports no free space, which OkDownload refuses to write into.
        ShadowStatFs.registerStats("/", 1 shl 20, 1 shl 20, 1 shl 20)
        // What WorkManager's startup provider does on a device, with work run when the test drives it.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
    }

    /**
     * single() fails the test if no module, or more than one module, has this type.
     */
    inline fun <reified T : NativeModule> module(): T = modules.values.filterIsInstance<T>().single()

    /** Reads and writes as the JS side does, beside the app's own connection. */
    fun sql(statement: String, vararg args: Any?) = DownloadSqlite.open(databaseFile.path).use { it.execute(statement, args.toList()) }

    /**
     * Arguments are strings because rawQuery binds only strings.
     */
    fun <T> query(statement: String, vararg args: String, read: (android.database.Cursor) -> T): T =
        DownloadSqlite.open(databaseFile.path).use { database -> database.rawQuery(statement, arrayOf(*args)).use(read) }

    /**
     * Payloads come back in the order they were emitted.
     */
    fun eventsNamed(name: String) = events.filter { it.first == name }.map { it.second }

    /**
     * Lets the main looper and any requested service run until [done] holds. The looper's clock
     * moves on by the real time that passes, so delayed work runs when it is due.
     */
    fun idleUntil(timeoutMs: Long = 20_000, done: () -> Boolean): Boolean {
        // Returns false on timeout rather than throwing; callers assert the result.
        val deadline = System.currentTimeMillis() + timeoutMs
        var idled = System.currentTimeMillis()
        while (System.currentTimeMillis() < deadline) {
            val now = System.currentTimeMillis()
            // Advances the looper by the wall time since the last pass, e.g. about 20 ms after one
            // sleep. The first pass advances by roughly zero.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - idled))
            idled = now
            // Services started by the looper's work run before [done] is checked, so a condition
            // can depend on them.
            startRequestedServices()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /**
     * As Android does: a command for a running service goes to that instance, one for a service
     * that is not running (or stopped itself) to a new one, and a stopped service is destroyed.
     */
    fun startRequestedServices() {
        while (true) {
            // Each call takes one recorded start off the queue; null means none are left.
            val intent = shadowOf(app).nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Service>
            // A service that called stopSelf counts as not running, so the next command reaches a
            // new instance.
            val running = services[type]?.takeUnless { shadowOf(it.get()).isStoppedBySelf }
            // The stopped instance is destroyed before a new one replaces it in the map.
            if (running == null) services.remove(type)?.destroy()
            val service = running?.withIntent(intent) ?: Robolectric.buildService(type, intent).create()
            // The flags are always 0. The controller returned is stored, so later commands go to
            // the same instance.
            services[type] = service.startCommand(0, ++startId)
        }
        // Stops are handled after all starts, so a start and a stop recorded together leave no
        // instance running.
        while (true) {
            val intent = shadowOf(app).nextStoppedService ?: return
            // A stop for a service that never started finds nothing to destroy.
            services.remove(Class.forName(intent.component!!.className))?.destroy()
        }
    }

    companion object {
        /** Applies downloads-schema.sql where DownloadDatabaseContract puts the database. */
        fun createDatabase(app: MainApplication): File {
            val file = DownloadDatabaseContract.databaseFile(app)
            // An existing file is reused as it is; the schema is not applied again.
            if (file.isFile) return file
            file.parentFile?.mkdirs()
            file.createNewFile()
            val schema = JsHost::class.java.getResource("/downloads-schema.sql")!!.readText()
            DownloadSqlite.open(file.path).use { database ->
                schema.split(";").map { it.trim() }.filter { it.isNotEmpty() }.forEach { database.execute(it) }
            }
            return file
        }

        /** Clears the library singleton that each MainApplication.onCreate sets once per process. */
        fun resetProcess() {
            // Sets the private static field to null by reflection, so the next
            // MainApplication.onCreate can set it again.
            OkDownload::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        }

        /**
         * Values other than native maps and arrays pass through unchanged.
         */
        fun plain(value: Any?): Any? = when (value) {
            is WritableNativeMap -> JSONObject(value.toHashMap())
            is WritableNativeArray -> JSONArray(value.toArrayList())
            else -> value
        }
    }
}

/** Each test gets a fresh MainApplication; the process-wide OkDownload singleton is cleared after it. */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
    /**
     * Lazy, so the host is built on first use in each test, inside the Robolectric environment
     * that test runs in.
     */
    val host by lazy { JsHost() }
    val app get() = host.app

    @After
    fun clearProcess() = JsHost.resetProcess()
}

/** A Promise as JS sees it: settled once, with a value or an error code. */
class JsPromise : Promise {
    /**
     * Volatile because a module may settle the promise on another thread while the test polls it.
     */
    @Volatile var settled = false
    @Volatile var value: Any? = null
    @Volatile var code: String? = null
    @Volatile var message: String? = null

    override fun resolve(value: Any?) {
        this.value = JsHost.plain(value)
        // Set after the value, so a reader that sees settled also sees the value.
        settled = true
    }

    override fun reject(code: String, message: String?) = reject(code, message, null)

    override fun reject(code: String, message: String?, throwable: Throwable?) {
        this.code = code
        this.message = message
        settled = true
    }

    override fun toString() = when {
        !settled -> "pending"
        // A non-null code means the promise was rejected.
        code != null -> "rejected $code: $message"
        else -> "resolved $value"
    }
}

/** Runs Debian's ffmpeg or ffprobe as a test's own fixture tool and returns what it printed. */
fun runTool(vararg command: String): String {
    // Standard error is merged, so a failed check reports the tool's diagnostics.
    val process = ProcessBuilder(*command).redirectErrorStream(true).start()
    // Output is read fully before waitFor, so a full pipe cannot block the process.
    val output = process.inputStream.bufferedReader().readText()
    check(process.waitFor() == 0) { output }
    return output
}

/**
 * nw=1:nk=1 prints bare values, one per line; trim drops the trailing newline.
 */
fun probe(file: File, entries: String) =
    runTool("ffprobe", "-v", "error", "-show_entries", entries, "-of", "default=nw=1:nk=1", file.path).trim()
