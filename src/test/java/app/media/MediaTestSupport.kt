package app.media

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.CancellationSignal
import android.os.Environment
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsProvider
import android.provider.MediaStore
import app.util.AppPreferences
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Shared steps of the media tests: settings, waiting, and stand-ins for MediaStore and the SAF. */
object MediaTestSupport {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun prefs(): SharedPreferences = app.getSharedPreferences("assistive_touch_preference", Context.MODE_PRIVATE)

    /** The settings singleton outlives a test's application: point it at this one, with no values. */
    fun freshSettings() {
        AppPreferences::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        prefs().edit().clear().commit()
    }

    /** Runs the main looper (and its clock) until [done] holds; background work runs meanwhile. */
    fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(5)
        }
    }

    /** The tree "primary:[relative]" of the external-storage stand-in, as the folder picker returns it. */
    fun treeUri(relative: String): Uri = DocumentsContract.buildTreeDocumentUri(FakeExternalStorage.AUTHORITY, "primary:$relative")
}

/**
 * MediaStore stand-in (authority "media"): rows per table ("video", "images"), each backed by a
 * file. Queries take the "col = ?" / "col > ?" clauses joined by AND and a "col DESC|ASC" order,
 * and, like MediaStore, leave pending rows out of collection queries.
 */
class FakeMediaStore : ContentProvider() {

    class Row(val table: String, val values: MutableMap<String, Any?>, val file: File) {
        val id get() = values[MediaStore.MediaColumns._ID] as Long
        val uri: Uri get() = ContentUris.withAppendedId(Uri.parse("content://media/external/$table/media"), id)
        operator fun get(column: String) = values[column]
    }

    companion object {
        val rows = mutableListOf<Row>()
        private var nextId = 1L
        private lateinit var dir: File

        fun install() {
            rows.clear()
            dir = File(RuntimeEnvironment.getApplication().cacheDir, "media").apply { mkdirs() }
            Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
        }

        /** A finished recording in the app's MediaStore folder unless told otherwise. */
        fun addVideo(
            name: String, dateAdded: Long, size: Long = 2_000_000, relativePath: String = "DCIM/",
            mime: String = "video/mp4", pending: Int = 0
        ): Row = add("video", ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.DATE_ADDED, dateAdded)
            put(MediaStore.MediaColumns.SIZE, size)
            put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.IS_PENDING, pending)
            put(MediaStore.Video.VideoColumns.DURATION, 5_000L)
        })

        fun table(name: String) = rows.filter { it.table == name }

        private fun add(table: String, values: ContentValues): Row {
            val id = nextId++
            val map = values.keySet().associateWith { values.get(it) }.toMutableMap()
            map[MediaStore.MediaColumns._ID] = id
            map.putIfAbsent(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
            return Row(table, map, File(dir, "$id")).also { it.file.createNewFile(); rows.add(it) }
        }
    }

    private fun match(uri: Uri, selection: String?, args: Array<out String>?): List<Row> {
        val table = uri.pathSegments[1]
        val id = uri.pathSegments.getOrNull(3)?.toLong()
        var found = rows.filter { it.table == table && (id == null || it.id == id) }
        if (id == null) found = found.filter { (it[MediaStore.MediaColumns.IS_PENDING] as? Number)?.toInt() != 1 }
        val clauses = selection?.split(" AND ").orEmpty()
        return found.filter { row ->
            clauses.withIndex().all { (i, clause) ->
                val (column, op) = clause.trim().split(" ")
                val value = row[column]
                val arg = args!![i]
                if (op == ">") (value as Number).toLong() > arg.toLong() else value.toString() == arg
            }
        }
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor {
        var found = match(uri, selection, args)
        if (sortOrder != null) {
            val (column, direction) = sortOrder.split(" ")
            found = found.sortedBy { (it[column] as Number).toLong() }
            if (direction == "DESC") found = found.reversed()
        }
        val columns = projection ?: found.firstOrNull()?.values?.keys?.toTypedArray() ?: arrayOf(MediaStore.MediaColumns._ID)
        return MatrixCursor(columns).apply { found.forEach { row -> addRow(columns.map { row[it] }) } }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri = add(uri.pathSegments[1], values ?: ContentValues()).uri

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        val found = match(uri, selection, args)
        found.forEach { row -> values!!.keySet().forEach { row.values[it] = values.get(it) } }
        return found.size
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        val found = match(uri, selection, args)
        rows.removeAll(found)
        return found.size
    }

    override fun getType(uri: Uri) = match(uri, null, null).firstOrNull()?.get(MediaStore.MediaColumns.MIME_TYPE) as String?

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(match(uri, null, null).single().file, ParcelFileDescriptor.parseMode(mode))
}

/**
 * External-storage documents stand-in: document "primary:x/y" is the file x/y under the external
 * storage directory, as on a device.
 */
class FakeExternalStorage : DocumentsProvider() {

    companion object {
        const val AUTHORITY = "com.android.externalstorage.documents"

        fun install() {
            val info = ProviderInfo().apply {
                authority = AUTHORITY
                exported = true
                grantUriPermissions = true
                readPermission = Manifest.permission.MANAGE_DOCUMENTS
                writePermission = Manifest.permission.MANAGE_DOCUMENTS
            }
            Robolectric.buildContentProvider(FakeExternalStorage::class.java).create(info)
        }

        fun file(documentId: String) = File(Environment.getExternalStorageDirectory(), documentId.substringAfter(':'))

        private fun mime(file: File) = if (file.isDirectory) Document.MIME_TYPE_DIR else when (file.extension.lowercase()) {
            "mp4" -> "video/mp4"
            "png" -> "image/png"
            "jpg" -> "image/jpeg"
            "webp" -> "image/webp"
            else -> "application/octet-stream"
        }
    }

    private fun id(file: File) = "primary:" + file.relativeTo(Environment.getExternalStorageDirectory()).path

    private fun cursor(projection: Array<out String>?, files: List<File>): Cursor {
        val columns = projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED)
        val flags = Document.FLAG_SUPPORTS_WRITE or Document.FLAG_SUPPORTS_DELETE or
                Document.FLAG_SUPPORTS_RENAME or Document.FLAG_DIR_SUPPORTS_CREATE
        return MatrixCursor(columns).apply {
            files.forEach { f ->
                addRow(columns.map {
                    when (it) {
                        Document.COLUMN_DOCUMENT_ID -> id(f)
                        Document.COLUMN_DISPLAY_NAME -> f.name
                        Document.COLUMN_MIME_TYPE -> mime(f)
                        Document.COLUMN_FLAGS -> flags
                        Document.COLUMN_SIZE -> f.length()
                        Document.COLUMN_LAST_MODIFIED -> f.lastModified()
                        else -> null
                    }
                })
            }
        }
    }

    override fun onCreate() = true

    override fun queryRoots(projection: Array<out String>?): Cursor = MatrixCursor(projection ?: arrayOf())

    override fun queryDocument(documentId: String, projection: Array<out String>?) = cursor(projection, listOf(file(documentId)))

    override fun queryChildDocuments(parentId: String, projection: Array<out String>?, sortOrder: String?) =
        cursor(projection, file(parentId).listFiles().orEmpty().toList())

    override fun isChildDocument(parentId: String, documentId: String) = documentId.startsWith(parentId)

    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode))

    override fun createDocument(parentId: String, mimeType: String, displayName: String): String {
        val created = File(file(parentId), displayName)
        created.parentFile!!.mkdirs()
        created.createNewFile()
        return id(created)
    }

    override fun deleteDocument(documentId: String) {
        file(documentId).delete()
    }

    override fun renameDocument(documentId: String, displayName: String): String {
        val renamed = File(file(documentId).parentFile, displayName)
        file(documentId).renameTo(renamed)
        return id(renamed)
    }
}
