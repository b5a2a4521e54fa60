/*
 * Supplies Robolectric tests with pieces the platform would otherwise provide: a loopback
 * MockWebServer whose HEAD answers keep the GET's length but send no body, and StorageFakes.
 * install mounts a primary volume and registers an in-memory MediaStore and a documents provider;
 * grantFolderTree adds a second documents provider and a persisted grant, and both documents
 * providers read and write the same cache/docs folder. Every uri returned by a media insert or a
 * document call is registered through serve, so resolver streams on it go straight to a real file.
 * These installs must run before the code under test first resolves the authorities.
 */
package com.fenrolor.app

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Environment
import android.os.UserHandle
import android.os.storage.StorageManager
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.MediaStore
import com.facebook.react.bridge.Promise
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.StorageVolumeBuilder

/** Makes one JS call and lets the host run until its promise settles. */
fun JsHost.settle(call: (Promise) -> Unit) = JsPromise().also { call(it); check(idleUntil { it.settled }) }

/** Makes [file] with Debian's ffmpeg from the lavfi [source]; [options] go before the output. */
fun ffmpeg(file: File, source: String, vararg options: String) =
    file.also { runTool("ffmpeg", "-nostdin", "-v", "error", "-y", "-f", "lavfi", "-i", source, *options, it.path) }

/** A server on 127.0.0.1 that answers HEAD as a server does: the GET's headers and no body, which would poison a kept-alive socket. */
fun startServer(handler: (RecordedRequest) -> MockResponse) = MockWebServer().apply {
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) = handler(request).apply {
            // For HEAD the body size is read first, then the body is emptied, and only then is
            // Content-Length set, because setBody resets that header to the new size. A
            // 40,000-byte body gives a HEAD with no bytes and Content-Length 40000; a response
            // with no body gives 0.
            if (request.method == "HEAD") getBody()?.size.let { setBody(Buffer()).setHeader("Content-Length", it ?: 0) }
        }
    }
    // Port 0 lets the system pick a free port, which url() reports.
    start(InetAddress.getByName("127.0.0.1"), 0)
}

/** The system's part of storage that Robolectric lacks: a mounted primary volume, MediaStore and documents providers. */
object StorageFakes {
    const val DOCUMENTS = "com.android.externalstorage.documents"

    /** A folder tree the user picked from a provider outside any volume: its root is the whole documents folder. */
    val FOLDER_TREE: Uri = DocumentsContract.buildTreeDocumentUri("com.fenrolor.app.test.tree", "root")

    /** The folder behind both documents providers. */
    fun documents(context: Context) = File(context.cacheDir, "docs")

    fun install(app: MainApplication) {
        val workspace = app.getExternalFilesDir(null)!!
        ShadowEnvironment.setExternalStorageState(workspace, Environment.MEDIA_MOUNTED)
        // The shadow StorageManager then reports this volume, with id "primary", as primary and
        // mounted.
        shadowOf(app.getSystemService(StorageManager::class.java)).addStorageVolume(
            StorageVolumeBuilder("primary", workspace, "Phone", UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED)
                .setIsPrimary(true).build(),
        )
        Robolectric.buildContentProvider(MediaProvider::class.java).create(ProviderInfo().apply { authority = MediaStore.AUTHORITY })
        installDocuments(app, DOCUMENTS)
    }

    /** Installs [FOLDER_TREE]'s provider over an empty documents folder and grants the tree as the picker does. */
    fun grantFolderTree(app: MainApplication): Uri {
        // createNewFile makes no parent folders, so documents can only be created once this folder
        // exists.
        documents(app).mkdirs()
        installDocuments(app, FOLDER_TREE.authority!!)
        // The persisted read and write grant is what the app sees for the tree when it checks its
        // persisted uri permissions.
        app.contentResolver.takePersistableUriPermission(FOLDER_TREE, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        return FOLDER_TREE
    }

    /**
     * Registers a TreeProvider under authority and lists it for
     * DocumentsContract.PROVIDER_INTERFACE, so lookups of documents providers by that intent find
     * it.
     */
    private fun installDocuments(app: MainApplication, authority: String) {
        val documents = ProviderInfo().also { it.authority = authority }
        Robolectric.buildContentProvider(TreeProvider::class.java).create(documents)
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(DocumentsContract.PROVIDER_INTERFACE),
            ResolveInfo().apply { providerInfo = documents },
        )
    }

    // Closing a provider's ParcelFileDescriptor needs --add-opens java.base/java.io under Java 17; streams go to the files.
    private fun serve(uri: Uri, file: File) {
        // Only uris passed here can be opened. Each open makes a fresh stream, and writing
        // truncates the file rather than appending to it.
        val resolver = shadowOf(RuntimeEnvironment.getApplication().contentResolver)
        resolver.registerInputStreamSupplier(uri) { FileInputStream(file) }
        resolver.registerOutputStreamSupplier(uri) { FileOutputStream(file) }
    }

    /** One table for every collection; "content://media/<volume>/<collection>[/media][/<id>]". Pending rows show only when asked for. */
    class MediaProvider : ContentProvider() {
        private val db by lazy {
            SQLiteDatabase.create(null).apply {
                execSQL(
                    "CREATE TABLE files (_id INTEGER PRIMARY KEY, collection TEXT, volume_name TEXT, _display_name TEXT, mime_type TEXT," +
                        " relative_path TEXT, is_pending INTEGER DEFAULT 0, owner_package_name TEXT, date_added INTEGER, _size INTEGER)",
                )
            }
        }

        private fun file(id: Long) = File(context!!.cacheDir, "media-$id")

        /** The uri's volume, collection and id, then [selection], with the arguments in that order. */
        private fun where(
            uri: Uri,
            selection: String?,
            args: Array<String>?,
            pending: String? = "is_pending = 0".takeIf { uri.getQueryParameter("includePending") != "1" },
        ): Pair<String, Array<String>> {
            val terms = listOfNotNull(
                "volume_name = ?" to uri.pathSegments[0],
                uri.pathSegments[1].takeIf { it != "file" }?.let { "collection = ?" to it },
                uri.lastPathSegment!!.toLongOrNull()?.let { "_id = ?" to "$it" },
            )
            // The selection is parenthesised so its ORs stay inside the ANDs. The pending term has
            // no placeholder, so the caller's args still line up when appended after the uri's
            // values.
            val filter = terms.map { it.first } + listOfNotNull(pending, selection?.let { "($it)" })
            return filter.joinToString(" AND ") to (terms.map { it.second } + args.orEmpty()).toTypedArray()
        }

        override fun onCreate() = true

        override fun getType(uri: Uri): String? = null

        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            select(projection, where(uri, selection, args), sort)

        /**
         * Only a bundle asking MATCH_ONLY is handled here, with "is_pending = 1" and no sort. Any
         * other bundle goes to ContentProvider's default, which unpacks selection, args and sort
         * into the five-argument query.
         */
        override fun query(uri: Uri, projection: Array<String>?, queryArgs: Bundle?, signal: CancellationSignal?): Cursor? =
            if (queryArgs?.getInt(MediaStore.QUERY_ARG_MATCH_PENDING) != MediaStore.MATCH_ONLY) super.query(uri, projection, queryArgs, signal)
            else select(projection, where(uri, queryArgs.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
                queryArgs.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS), "is_pending = 1"), null)

        private fun select(projection: Array<String>?, filter: Pair<String, Array<String>>, sort: String?): Cursor {
            // MediaStore keeps _size current with the file.
            db.rawQuery("SELECT _id FROM files", null).use {
                // Every row's _size is rewritten from its backing file before each query, so bytes
                // written through a served stream since insert become visible; a missing file
                // counts as 0.
                while (it.moveToNext()) db.execSQL("UPDATE files SET _size = ? WHERE _id = ?", arrayOf(file(it.getLong(0)).length(), it.getLong(0)))
            }
            return db.query("files", projection, filter.first, filter.second, null, null, sort)
        }

        override fun insert(uri: Uri, values: ContentValues?): Uri {
            // Collection, volume, owner and date_added (in seconds) overwrite anything the caller
            // passed for them.
            val row = ContentValues(values).apply {
                put("collection", uri.pathSegments[1])
                put("volume_name", uri.pathSegments[0])
                put("owner_package_name", context!!.packageName)
                put("date_added", System.currentTimeMillis() / 1000)
            }
            val id = db.insert("files", null, row)
            // The new uri is the caller's uri plus the id: .../video/media with id 3 gives
            // .../video/media/3, which where reads as _id 3. Its empty file is served now, so it
            // can be written at once.
            return ContentUris.withAppendedId(uri, id).also { serve(it, file(id).apply { createNewFile() }) }
        }

        /**
         * Updates and deletes use the query filter, so a pending row is reached only through a uri
         * with includePending=1.
         */
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) =
            where(uri, selection, args).let { (filter, filterArgs) -> db.update("files", values, filter, filterArgs) }

        override fun delete(uri: Uri, selection: String?, args: Array<String>?) =
            where(uri, selection, args).let { (filter, filterArgs) -> db.delete("files", filter, filterArgs) }
    }

    /**
     * DocumentsContract's protocol over cache/docs: "root" is that folder, any other id "<volume>:<path>" or a name below
     * it; a folder "ReadOnly" takes no new files.
     */
    class TreeProvider : ContentProvider() {
        /**
         * ROOT is the docs folder. Other ids resolve to what follows the first ':', or to the
         * whole id when there is none: "primary:Movies/a.mp4" gives docs/Movies/a.mp4 and
         * "clip41.mp4" gives docs/clip41.mp4.
         */
        private fun file(id: String) = if (id == ROOT) documents(context!!) else File(documents(context!!), id.substringAfter(':'))

        /**
         * ("root", "a") gives "a", and ("a", "b") gives "a/b".
         */
        private fun child(parent: String, name: String) = if (parent == ROOT) name else "$parent/$name"

        override fun onCreate() = true

        override fun getType(uri: Uri): String? = null

        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
            val id = DocumentsContract.getDocumentId(uri)
            // A children uri lists the folder, and a non-folder yields no rows. Any other uri
            // names one document, which is skipped below if its file is gone.
            val ids = if (uri.lastPathSegment == "children") file(id).list().orEmpty().map { child(id, it) } else listOf(id)
            val columns = projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME)
            return MatrixCursor(columns).apply {
                for (child in ids) {
                    val file = file(child).takeIf { it.exists() } ?: continue
                    addRow(columns.map {
                        when (it) {
                            Document.COLUMN_DOCUMENT_ID -> child
                            Document.COLUMN_DISPLAY_NAME -> file.name
                            Document.COLUMN_SIZE -> file.length()
                            // Only folders not named ReadOnly allow creation. Unlisted columns,
                            // the MIME type among them, come back null.
                            Document.COLUMN_FLAGS -> if (file.isDirectory && file.name != "ReadOnly") Document.FLAG_DIR_SUPPORTS_CREATE else 0
                            else -> null
                        }
                    })
                }
            }
        }

        override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
            val uri = extras!!.getParcelable(DocumentsContract.EXTRA_URI, Uri::class.java)!!
            val id = DocumentsContract.getDocumentId(uri)
            val name = extras.getString(Document.COLUMN_DISPLAY_NAME).orEmpty()
            // Creating an existing name reuses that file and id, since createNewFile just returns
            // false. Rename keeps the parent, which is the part before the last '/' or ROOT:
            // "a/b.mp4" renamed to "c.mp4" gives "a/c.mp4". Delete throws FileNotFoundException
            // for a missing file or a non-empty folder.
            val created = when (method) {
                "android:createDocument" -> child(id, name).also { file(it).createNewFile() }
                "android:renameDocument" -> child(id.substringBeforeLast('/', ROOT), name).also { file(id).renameTo(file(it)) }
                "android:deleteDocument" -> null.also { if (!file(id).delete()) throw java.io.FileNotFoundException(id) }
                else -> throw UnsupportedOperationException(method)
            }
            return Bundle().apply {
                // The uri is built on the calling tree, so it keeps that tree's authority, and it
                // is served so streams on it reach the file. Delete answers with an empty Bundle.
                created?.let { putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, it).also { made -> serve(made, file(it)) }) }
            }
        }

        override fun insert(uri: Uri, values: ContentValues?): Uri? = null

        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

        private companion object {
            const val ROOT = "root"
        }
    }
}
