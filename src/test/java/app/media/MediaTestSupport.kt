/*
 * Shared helpers for the media tests, plus two content providers registered inside the test
 * process. MediaTestSupport resets the settings and broadcast singletons, runs the main looper
 * until a condition holds, and reads the activity the app last started. FakeMediaStore keeps rows
 * in a static list that install clears; query, update, delete, getType and openFile all select
 * rows through match. FakeExternalStorage maps "primary:" document ids to real files under the
 * external storage directory. It answers document queries and DocumentsContract's create, rename
 * and delete calls against those files.
 */
package app.media

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.MediaStore.MediaColumns
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.util.AppPreferences
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Shared steps of the media tests: settings, waiting, and stand-ins for MediaStore and the SAF. */
object MediaTestSupport {
    /**
     * Read anew on every access, so it is always the current test's application.
     */
    val app get() = RuntimeEnvironment.getApplication()

    fun prefs() = app.getSharedPreferences("assistive_touch_preference", Context.MODE_PRIVATE)

    /** The settings singleton and the local broadcast hub outlive a test's application: start both afresh. */
    fun freshSettings() {
        AppPreferences::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // commit writes synchronously, so the prefs are empty before the test writes its own.
        prefs().edit().clear().commit()
        // Dropping the hub also drops receivers registered by an earlier test's screens.
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
    }

    /** Runs the main looper (and its clock) until [done] holds; background work runs meanwhile. */
    fun waitUntil(done: () -> Boolean) {
        // The deadline is ten seconds from the call. Each round moves the main looper's clock 20
        // ms, checks done, then sleeps 5 ms so background threads can progress.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            // done is checked before the deadline, so a condition that first holds on the last
            // round still passes; otherwise check throws "timed out".
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(5)
        }
    }

    /** What the next activity the app started (through a chooser or not) does: action, type, file(s). */
    fun opened(): Triple<String?, String?, Any?> {
        var started: Intent? = null
        // nextStartedActivity takes the intent off the shadow's queue, so each call consumes one
        // started activity.
        waitUntil { shadowOf(app).nextStartedActivity?.also { started = it } != null }
        // A chooser is unwrapped to its EXTRA_INTENT, so callers compare the same way whether or
        // not the app wrapped its intent.
        val i = started!!.let { if (it.action == Intent.ACTION_CHOOSER) it.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!! else it }
        // The third item is the single stream Uri for SEND, a set of Uris for SEND_MULTIPLE (order
        // ignored), and the data Uri otherwise.
        return Triple(i.action, i.type, when (i.action) {
            Intent.ACTION_SEND -> i.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
            Intent.ACTION_SEND_MULTIPLE -> i.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.toSet()
            else -> i.data
        })
    }

    /** The tree "primary:[relative]", as the folder picker returns it. */
    fun treeUri(relative: String): Uri = DocumentsContract.buildTreeDocumentUri(FakeExternalStorage.AUTHORITY, "primary:$relative")
}

/**
 * MediaStore stand-in: rows per table ("video", "images"), each backed by a file. Queries take
 * "col = ?" / "col > ?" clauses joined by AND and a "col DESC|ASC" order and, like MediaStore,
 * leave pending rows out of collection queries.
 */
class FakeMediaStore : ContentProvider() {

    class Row(val table: String, val values: MutableMap<String, Any?>, val file: File) {
        val id get() = values[MediaColumns._ID] as Long
        val uri: Uri get() = ContentUris.withAppendedId(Uri.parse("content://media/external/$table/media"), id)
        operator fun get(column: String) = values[column]
    }

    companion object {
        /**
         * Lives in the companion, so it is shared by every provider instance. nextId is never
         * reset, so ids keep growing across tests.
         */
        val rows = mutableListOf<Row>()
        private var nextId = 1L

        fun install() {
            rows.clear()
            // Registers this provider for the "media" authority, so the app's MediaStore uris
            // resolve here.
            Robolectric.setupContentProvider(FakeMediaStore::class.java, "media")
        }

        /** A finished recording in the app's MediaStore folder unless told otherwise. */
        fun addVideo(name: String, dateAdded: Long, size: Long = 2_000_000, relativePath: String = "DCIM/",
                     mime: String = "video/mp4", pending: Int = 0) = add("video", ContentValues().apply {
            put(MediaColumns.DISPLAY_NAME, name)
            put(MediaColumns.DATE_ADDED, dateAdded)
            put(MediaColumns.SIZE, size)
            put(MediaColumns.RELATIVE_PATH, relativePath)
            put(MediaColumns.MIME_TYPE, mime)
            // Only pending 1 hides a row from collection queries in match.
            put(MediaColumns.IS_PENDING, pending)
        })

        /**
         * Rows of the named table, in the order they were added.
         */
        fun table(name: String) = rows.filter { it.table == name }

        private fun add(table: String, values: ContentValues): Row {
            // Copies the ContentValues into a map, then sets _ID to the next id, overriding any
            // given one.
            val map = values.keySet().associateWith { values.get(it) }.toMutableMap()
            map[MediaColumns._ID] = nextId++
            val file = File(RuntimeEnvironment.getApplication().cacheDir, "media${map[MediaColumns._ID]}")
            // Each row gets an empty file in the cache directory so openFile has something to
            // open.
            return Row(table, map, file).also { file.writeText(""); rows.add(it) }
        }
    }

    private fun match(uri: Uri, selection: String?, args: Array<out String>?): List<Row> {
        val id = uri.pathSegments.getOrNull(3)?.toLong()
        // Clauses are split only on the exact text " AND ".
        val clauses = selection?.split(" AND ").orEmpty()
        // With an id only that row matches; without one, every row of the table does.
        return rows.filter { it.table == uri.pathSegments[1] && (id ?: it.id) == it.id }
            .filter { id != null || it[MediaColumns.IS_PENDING] != 1 }
            .filter { row ->
                clauses.withIndex().all { (i, clause) ->
                    val (column, op) = clause.trim().split(" ")
                    // Each clause is "column op ?" and takes the argument at its own position. ">"
                    // compares as longs; anything else is string equality. For example,
                    // "date_added > ?" with "150" keeps the rows dated 200 and 300.
                    if (op == ">") (row[column] as Number).toLong() > args!![i].toLong() else row[column].toString() == args!![i]
                }
            }
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?) =
        MatrixCursor(projection).apply {
            var found = match(uri, selection, args)
            if (sortOrder != null) {
                // Sorts numerically by the column before the first space, and a DESC order
                // reverses it, so "date_added DESC" gives 300, 200, 100.
                found = found.sortedBy { (it[sortOrder.substringBefore(' ')] as Number).toLong() }
                if (sortOrder.endsWith("DESC")) found = found.reversed()
            }
            // Columns come out in projection order; a null projection is not handled.
            found.forEach { row -> addRow(projection!!.map { row[it] }) }
        }

    /**
     * The table comes from path segment 1; the result is the new row's uri.
     */
    override fun insert(uri: Uri, values: ContentValues?) = add(uri.pathSegments[1], values!!).uri

    /**
     * Writes every given value into each matched row and returns how many rows matched.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) =
        match(uri, selection, args).onEach { row -> values!!.keySet().forEach { row.values[it] = values.get(it) } }.size

    /**
     * Removes matched rows from the list; their files stay on disk.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) =
        match(uri, selection, args).also { rows.removeAll(it) }.size

    /**
     * Null when no row matches.
     */
    override fun getType(uri: Uri) = match(uri, null, null).firstOrNull()?.get(MediaColumns.MIME_TYPE) as String?

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(match(uri, null, null).single().file, ParcelFileDescriptor.parseMode(mode))
}

/**
 * External-storage documents stand-in: document "primary:x/y" is the file x/y under the external
 * storage directory, as on a device. It answers the queries and calls that DocumentsContract and
 * DocumentFile make (Robolectric's resolver cannot drive a DocumentsProvider's queries).
 */
class FakeExternalStorage : ContentProvider() {

    companion object {
        /**
         * This is the authority of the platform's external storage documents provider, so tree
         * uris the app builds for it resolve to this class.
         */
        const val AUTHORITY = "com.android.externalstorage.documents"

        fun install() = Robolectric.setupContentProvider(FakeExternalStorage::class.java, AUTHORITY)

        /**
         * Drops everything up to the first colon, so "primary:Movies/Rec/clip.mp4" becomes
         * Movies/Rec/clip.mp4 under the external storage directory.
         */
        fun file(documentId: String) = File(Environment.getExternalStorageDirectory(), documentId.substringAfter(':'))

        /**
         * The inverse of file: a file under the external directory maps back to its "primary:" id.
         */
        private fun id(file: File) = "primary:" + file.relativeTo(Environment.getExternalStorageDirectory()).path
    }

    private fun target(uri: Uri) = file(DocumentsContract.getDocumentId(uri))

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?) =
        MatrixCursor(projection).apply {
            // A uri ending in "children" lists the target directory; any other uri gives the one
            // document. Files that no longer exist are left out.
            val files = if (uri.lastPathSegment == "children") target(uri).listFiles()!!.toList() else listOf(target(uri))
            files.filter { it.exists() }.forEach { f ->
                addRow(projection!!.map {
                    when (it) {
                        Document.COLUMN_DOCUMENT_ID -> id(f)
                        Document.COLUMN_DISPLAY_NAME -> f.name
                        // Directories get the directory MIME type; every other file gets a generic
                        // binary type.
                        Document.COLUMN_MIME_TYPE -> if (f.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream"
                        // Every row advertises delete and child-creation support, but never
                        // rename.
                        Document.COLUMN_FLAGS -> Document.FLAG_SUPPORTS_DELETE or Document.FLAG_DIR_SUPPORTS_CREATE
                        else -> null
                    }
                })
            }
        }

    /** DocumentsContract's create and delete calls. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        // Each call carries its target document uri under the "uri" extra.
        val uri = extras!!.getParcelable<Uri>("uri")!!
        // Like a provider without FLAG_SUPPORTS_RENAME
        if (method == "android:renameDocument") throw UnsupportedOperationException("Rename not supported")
        // Any method other than create and rename is handled as a delete: the target file is
        // removed and an empty Bundle is returned.
        if (method != "android:createDocument") return Bundle().also { target(uri).delete() }
        // Creates an empty file with the given display name inside the target directory, and
        // returns its document uri under the same tree.
        val created = File(target(uri), extras.getString(Document.COLUMN_DISPLAY_NAME)!!).apply { createNewFile() }
        return Bundle().apply { putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, id(created))) }
    }

    override fun getType(uri: Uri) = null

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(target(uri), ParcelFileDescriptor.parseMode(mode))

    /**
     * Insert, update and delete through the resolver change nothing.
     */
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
}
