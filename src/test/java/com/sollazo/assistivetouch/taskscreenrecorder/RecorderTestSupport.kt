/*
 * Shared fixtures for the screen recorder tests. RecorderTestSupport resets state held in statics
 * between tests and builds a MediaProjection token from a dynamic proxy, so recording starts
 * without the consent screen. It also polls the main looper while background IO completes, and
 * reads fields by walking the class chain. FakeMediaProvider and FakeTreeProvider are
 * ContentProviders that play the MediaStore and a writable document tree. Each keeps every entry
 * as a file in the cache directory, so tests can read what the recorder wrote.
 */
package com.sollazo.assistivetouch.taskscreenrecorder

import android.app.Application
import android.compat.Compatibility
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.IInterface
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import app.util.AppPreferences
import com.sollazo.assistivetouch.taskscreenrecorder.service.ScreenRecorderService
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit

/** Shared steps of the recorder tests: settings, the consent's projection token, waiting, fields. */
object RecorderTestSupport {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * AppPreferences and the service's companion outlive a test's application: reset both. The
     * projection behaves as on a device for this app's targetSdk 30: the "callback before capture"
     * rule (a change for Android 14 targets) is off, as Robolectric turns every change on.
     */
    fun freshSettings(): AppPreferences {
        // Clears the static singleton through reflection so getInstance builds a new one on this
        // test's application.
        AppPreferences::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        ScreenRecorderService.setService(null)
        // An IllegalStateException from clearOverrides is caught and ignored, so setting the
        // overrides still goes ahead.
        try {
            Compatibility.clearOverrides()
        } catch (e: IllegalStateException) {
        }
        // ChangeConfig takes the enabled ids, then the disabled ones: none enabled, and the
        // callback change disabled.
        Compatibility.setOverrides(Compatibility.ChangeConfig(emptySet(), setOf(MEDIA_PROJECTION_REQUIRES_CALLBACK)))
        return AppPreferences.getInstance(app)
    }

    private const val MEDIA_PROJECTION_REQUIRES_CALLBACK = 269849258L

    fun prefs() = app.getSharedPreferences("assistive_touch_preference", Context.MODE_PRIVATE)

    /** The consent's result data: a projection token whose calls all answer a neutral value. */
    fun projectionData(): Intent {
        // IMediaProjection is a hidden interface, so it is loaded by name and implemented by a
        // proxy.
        val type = Class.forName("android.media.projection.IMediaProjection")
        val binder = Binder()
        val token = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, _ ->
            when {
                method.name == "asBinder" -> binder
                method.returnType == Boolean::class.javaPrimitiveType -> true
                method.returnType == Int::class.javaPrimitiveType -> 0
                method.returnType == Long::class.javaPrimitiveType -> 0L
                else -> null
            }
        } as IInterface
        // Once attached, queryLocalInterface on the binder returns the proxy, so code that unwraps
        // the extra gets the token with no transaction.
        binder.attachInterface(token, "android.media.projection.IMediaProjection")
        return Intent().putExtras(Bundle().apply {
            // The binder goes under the extra key that holds the projection in the consent's
            // result.
            putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder)
        })
    }

    fun idle(ms: Long = 0) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    /** Runs the main looper until [value] gives non-null; IO work runs meanwhile. */
    fun <T> waitFor(value: () -> T?): T {
        // Gives up after 10 seconds, failing with the IllegalStateException from check.
        val end = System.currentTimeMillis() + 10000
        while (true) {
            // Only null means "not yet". A Boolean false is non-null and ends the wait, so a
            // condition should return null while it is unmet.
            value()?.let { return it }
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            // Sleeps 5 ms so IO threads can progress, then runs 10 ms of main looper work,
            // including anything they posted.
            Thread.sleep(5)
            idle(10)
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> field(owner: Any, name: String): T? {
        // Walks up the superclasses so private fields declared in a parent are found; the nearest
        // declaration wins.
        var type: Class<*>? = owner.javaClass
        while (type != null) {
            type.declaredFields.firstOrNull { it.name == name }?.let {
                it.isAccessible = true
                return it.get(owner) as T?
            }
            type = type.superclass
        }
        // Throws IllegalStateException when no class in the chain declares the name.
        error("no field $name")
    }
}

/** The MediaStore as the recorder uses it: rows by id, each with a file for its descriptor. */
class FakeMediaProvider : ContentProvider() {
    /**
     * Kept in insertion order, keyed by the id insert hands out.
     */
    val rows = linkedMapOf<Long, ContentValues>()
    /** As when the storage volume is removed: the provider refuses new entries. */
    var unavailable = false

    fun file(id: Long) = File(context!!.cacheDir, "media-$id")

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        require(!unavailable) { "Volume not found" }
        // The id is the row count plus one, so with no deletes the ids run 1, 2, 3 in insert
        // order.
        val id = rows.size + 1L
        rows[id] = ContentValues(values)
        return ContentUris.withAppendedId(uri, id)
    }

    /**
     * Merges the values into an existing row and reports 1; an unknown id changes nothing and
     * reports 0.
     */
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) =
        rows[ContentUris.parseId(uri)]?.let { it.putAll(values); 1 } ?: 0

    // Held like the device's recorder and muxer hold a dup of it: Robolectric's write straight to it
    private val opened = mutableListOf<ParcelFileDescriptor>()

    /**
     * Each id maps to its own cache file, and the mode string is parsed into open flags.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode)).also { opened += it }

    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? {
        // The id is the last path segment; an unknown or non-numeric id gives a null cursor.
        val row = rows[uri.lastPathSegment?.toLongOrNull()] ?: return null
        // With no projection, the single row carries every stored column.
        val columns = p ?: row.keySet().toTypedArray()
        return MatrixCursor(columns).apply { addRow(columns.map { row.get(it) }.toTypedArray()) }
    }

    override fun delete(uri: Uri, s: String?, a: Array<String>?) = if (rows.remove(ContentUris.parseId(uri)) != null) 1 else 0
    override fun getType(uri: Uri) = "video/mp4"
}

/** A writable document tree ("tree" root) with the create call that DocumentFile makes. */
class FakeTreeProvider : ContentProvider() {
    val files = linkedMapOf<String, File>()

    override fun onCreate() = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        // Only the create-document call is answered; any other method returns null.
        if (method != "android:createDocument") return null
        val name = extras!!.getString(Document.COLUMN_DISPLAY_NAME)!!
        // The document id is the display name itself, so creating a name again replaces the
        // earlier file.
        files[name] = File(context!!.cacheDir, "tree-$name")
        val parent = extras.getParcelable<Uri>(DocumentsContract.EXTRA_URI)!!
        return Bundle().apply {
            // Returns the new document's URI under the parent tree; openFile later finds the file
            // by that same id.
            putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent, name))
        }
    }

    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor {
        val id = DocumentsContract.getDocumentId(uri)
        // The id "tree" is the root directory, and every other id is a video file.
        val isRoot = id == "tree"
        val cursor = MatrixCursor(p ?: arrayOf(Document.COLUMN_DOCUMENT_ID))
        cursor.addRow(cursor.columnNames.map {
            when (it) {
                Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME -> id
                Document.COLUMN_MIME_TYPE -> if (isRoot) Document.MIME_TYPE_DIR else "video/mp4"
                // Every document is flagged as supporting create and write.
                Document.COLUMN_FLAGS -> Document.FLAG_DIR_SUPPORTS_CREATE or Document.FLAG_SUPPORTS_WRITE
                else -> null
            }
        }.toTypedArray())
        return cursor
    }

    private val opened = mutableListOf<ParcelFileDescriptor>()

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(files.getValue(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode))
            .also { opened += it }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun getType(uri: Uri) = null

    companion object {
        const val AUTHORITY = "test.tree"
        /**
         * The root URI, whose document id "tree" is the one query treats as the directory.
         */
        val TREE: Uri = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "tree")
    }
}
