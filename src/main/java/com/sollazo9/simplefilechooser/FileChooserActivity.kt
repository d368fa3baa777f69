/*
 * Shows a browsable list of folders and returns the one the user settles on. showDirectory
 * rebuilds the path label, the directories list and the adapter rows together, and tapping a row
 * calls it again for that folder. The button sends the current folder's path back as RESULT_OK.
 */
package com.sollazo9.simplefilechooser

import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.sollazo.assistivetouch.R
import java.io.File

/**
 * Folder chooser (used below Android 10): lists the folders of the current one, ".." goes up, and
 * the button returns the current folder's path in RESULT_DIRECTORY_EXTRA.
 */
class FileChooserActivity : AppCompatActivity() {

    private lateinit var currentDirectory: File
    private lateinit var pathText: TextView
    private lateinit var adapter: ArrayAdapter<String>
    /**
     * Parallels the adapter rows: when a parent is listed it is entry 0, matching the ".." row, so
     * a tapped position indexes straight into this list.
     */
    private val directories = mutableListOf<File>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        pathText = TextView(this)
        val selectButton = Button(this).apply {
            setText(R.string.choose_this_folder)
            setOnClickListener { returnDirectory() }
        }
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, mutableListOf())
        val listView = ListView(this).apply {
            adapter = this@FileChooserActivity.adapter
            setOnItemClickListener { _, _, position, _ -> showDirectory(directories[position]) }
        }

        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(pathText)
            addView(selectButton)
            addView(listView)
        })

        // A missing extra or a path that is not an existing directory falls back to the external
        // storage root.
        val initialDirectory = intent.getStringExtra(INIT_DIRECTORY_EXTRA)?.let { File(it) }
        @Suppress("DEPRECATION")
        showDirectory(
            if (initialDirectory != null && initialDirectory.isDirectory) initialDirectory
            else Environment.getExternalStorageDirectory()
        )
    }

    private fun showDirectory(directory: File) {
        currentDirectory = directory
        pathText.text = directory.path

        // No ".." row is offered at a root or when the parent cannot be read.
        val parent = directory.parentFile?.takeIf { it.canRead() }
        // listFiles gives null for an unreadable folder, which orEmpty turns into an empty list;
        // names sort case-insensitively, so "b" and "A" list as "A", "b".
        val children = directory.listFiles { file -> file.isDirectory && !file.isHidden }
            .orEmpty().sortedBy { it.name.lowercase() }

        directories.clear()
        parent?.let { directories.add(it) }
        directories.addAll(children)

        adapter.clear()
        if (parent != null) adapter.add("..")
        adapter.addAll(children.map { it.name })
    }

    private fun returnDirectory() {
        // currentDirectory is always set, since onCreate calls showDirectory before the button can
        // be pressed.
        setResult(RESULT_OK, Intent().putExtra(RESULT_DIRECTORY_EXTRA, currentDirectory.path))
        finish()
    }

    companion object {
        const val INIT_DIRECTORY_EXTRA = "INIT_DIRECTORY_EXTRA"
        const val RESULT_DIRECTORY_EXTRA = "RESULT_DIRECTORY_EXTRA"
    }
}
