/*
 * Keeps the entries placed on numbered panels in one SQLite table, seeds default actions on first
 * creation, and adds the icon column on upgrade. Callers must call openWritableDatabase before
 * insertAction, updateById, queryByPanel or queryApps, because all four go through the stored
 * handle with a non-null assertion. close releases only that stored handle.
 */
package app.panel

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.log.Logger

class ActionDatabase(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DB_VERSION) {

    /**
     * Null until openWritableDatabase runs, so any query or write made before then throws
     * NullPointerException.
     */
    private var database: SQLiteDatabase? = null

    override fun onCreate(db: SQLiteDatabase) {
        // A failure to create the table is swallowed, and the seed inserts below still run.
        try {
            db.execSQL("CREATE TABLE $DATABASE_TABLE(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL"
                    + ",packageName TEXT,activityName TEXT,appName TEXT"
                    + ",appType INTEGER"
                    + ",positionOnPanel INTEGER"
                    + ",panelNumber INTEGER"
                    + ",icon BLOB)")
        } catch (ex: SQLException) {
            //Ignore it
        }

        // One ContentValues object is reused for every seed row. Each block overwrites the same
        // five keys, so activityName and icon stay null in every seeded row.
        val contentValues = ContentValues()

        contentValues.put("appType", 1)
        contentValues.put("appName", "Actions")
        contentValues.put("packageName", "com.example.assistivetouch.Actions")
        contentValues.put("positionOnPanel", 1)
        contentValues.put("panelNumber", 0)
        db.insert(DATABASE_TABLE, null, contentValues)

        contentValues.put("appType", 1)
        contentValues.put("appName", "WiFi")
        contentValues.put("packageName", "com.example.assistivetouch.WiFi")
        contentValues.put("positionOnPanel", 3)
        contentValues.put("panelNumber", 0)
        db.insert(DATABASE_TABLE, null, contentValues)

        contentValues.put("appType", 1)
        contentValues.put("appName", "App Drawer")
        contentValues.put("packageName", "com.example.assistivetouch.App_Drawer")
        contentValues.put("positionOnPanel", 4)
        contentValues.put("panelNumber", 0)
        db.insert(DATABASE_TABLE, null, contentValues)

        contentValues.put("appType", 1)
        contentValues.put("appName", "Flashlight")
        contentValues.put("packageName", "com.example.assistivetouch.Flashlight")
        contentValues.put("positionOnPanel", 5)
        contentValues.put("panelNumber", 0)
        db.insert(DATABASE_TABLE, null, contentValues)

        contentValues.put("appType", 1)
        contentValues.put("appName", "Home")
        contentValues.put("packageName", "com.example.assistivetouch.Home_Button")
        contentValues.put("positionOnPanel", 7)
        contentValues.put("panelNumber", 0)
        db.insert(DATABASE_TABLE, null, contentValues)


        // Panel 3 gets its own Home row, with a separate _id from the panel 0 Home row.
        contentValues.put("appType", 1)
        contentValues.put("appName", "Home")
        contentValues.put("packageName", "com.example.assistivetouch.Home_Button")
        contentValues.put("positionOnPanel", 1)
        contentValues.put("panelNumber", 3)
        db.insert(DATABASE_TABLE, null, contentValues)

        contentValues.put("appType", 1)
        contentValues.put("appName", "Lock Screen")
        contentValues.put("packageName", "com.example.assistivetouch.Lock_Screen")
        contentValues.put("positionOnPanel", 3)
        contentValues.put("panelNumber", 3)
        db.insert(DATABASE_TABLE, null, contentValues)

        contentValues.put("appType", 1)
        contentValues.put("appName", "Phone Settings")
        contentValues.put("packageName", "com.example.assistivetouch.Phone_Settings")
        contentValues.put("positionOnPanel", 5)
        contentValues.put("panelNumber", 3)
        db.insert(DATABASE_TABLE, null, contentValues)

        contentValues.put("appType", 1)
        contentValues.put("appName", "Auto Rotate")
        contentValues.put("packageName", "com.example.assistivetouch.Auto_Rotate")
        contentValues.put("positionOnPanel", 7)
        contentValues.put("panelNumber", 3)
        db.insert(DATABASE_TABLE, null, contentValues)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // The upgrade only acts when the target is DB_VERSION; for example, going from 4 to 5 adds
        // the icon column.
        if (oldVersion < newVersion && newVersion == DB_VERSION) {
            try {
                db.execSQL("ALTER TABLE $DATABASE_TABLE ADD COLUMN icon BLOB")
            } catch (e: SQLException) {
                // If the column cannot be added, the table is rebuilt from the seed rows, which
                // drops every row stored before.
                dropAndRecreate(db)
            }
        }
    }

    private fun dropAndRecreate(db: SQLiteDatabase) {
        db.execSQL("DROP TABLE IF EXISTS $DATABASE_TABLE")
        onCreate(db)
    }

    fun insertAction(contentValues: ContentValues): Long {
        // Returns the new row id, or -1 if SQLite rejects the insert.
        return database!!.insert(DATABASE_TABLE, null, contentValues)
    }

    fun updateById(contentValues: ContentValues, id: Int): Int {
        // The id is written straight into the where clause. The result is the number of rows
        // changed, so 0 means no row had that id.
        return database!!.update(DATABASE_TABLE, contentValues, "_id=$id", null)
    }

    fun openWritableDatabase() {
        database = writableDatabase
    }

    /**
     * Does not call the superclass close; it closes only the handle kept in database, and
     * SQLException from that close is logged.
     */
    override fun close() {
        if (database != null && database!!.isOpen) {
            try {
                database!!.close()
            } catch (e: SQLException) {
                Logger.d(e, "Error close db -> ")
            }

        }
    }

    fun queryByPanel(panelNumber: Int): Cursor {
        // The caller owns the returned Cursor and must close it.
        return database!!.rawQuery("SELECT * FROM $DATABASE_TABLE WHERE panelNumber=$panelNumber", null)
    }

    fun queryApps(): Cursor {
        // Every seeded row uses appType 1, so on a fresh database this returns no rows until
        // entries with appType 2 are inserted.
        return database!!.rawQuery("SELECT * FROM $DATABASE_TABLE WHERE appType=2", null)
    }

    companion object {

        private const val DATABASE_NAME = "easytouch_action_helper.db"
        private const val DATABASE_TABLE = "tbl_action_helper"

        /**
         * Raising this number makes the helper call onUpgrade on existing installs.
         */
        private const val DB_VERSION = 5
    }
}
