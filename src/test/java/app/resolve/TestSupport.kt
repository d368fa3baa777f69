/*
 * Helpers for the resolve tests. They install an icon pack in Robolectric's package manager whose
 * resources serve a given appfilter text, and offer a time-limited looper poll and a direct insert
 * of a panel app row. They also answer the image pick, crop and colour picker requests that a
 * screen under test starts for a result. Each answer helper pops the next started-for-result
 * activity, asserts it is the expected request and feeds a result back through receiveResult. They
 * must therefore be called in the order the screen starts those requests.
 */
package app.resolve

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.res.Resources
import android.content.res.XmlResourceParser
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.util.AttributeSet
import android.util.Xml
import app.panel.ActionDatabase
import com.sollazo.assistivetouch.R
import com.soundcloud.android.crop.CropImageActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPackageManager
import org.xmlpull.v1.XmlPullParser
import java.io.File
import java.io.StringReader
import java.time.Duration

const val TEST_PACK = "com.test.iconpack"

/**
 * Installs an icon pack the launcher-theme query finds. Its res/xml/appfilter is the text given,
 * and its one drawable "pack_icon" is the app's ic_android_black_24dp.
 */
fun installTestIconPack(appfilter: String) {
    val app = RuntimeEnvironment.getApplication()
    val pm = shadowOf(app.packageManager)
    val appInfo = ApplicationInfo().apply { packageName = TEST_PACK }
    // Installs the package so lookups by name find it.
    pm.installPackage(PackageInfo().apply { packageName = TEST_PACK; applicationInfo = appInfo })
    // Registers the pack as an answer to the launcher-themes intent, with a fixed label.
    pm.addResolveInfoForIntent(Intent("org.adw.launcher.THEMES"), ResolveInfo().apply {
        activityInfo = ActivityInfo().apply {
            packageName = TEST_PACK
            name = "$TEST_PACK.Main"
            applicationInfo = appInfo
        }
        nonLocalizedLabel = "Test Pack"
    })
    // Robolectric hands out these resources for the package, so appfilter and drawable lookups
    // reach PackResources.
    ShadowPackageManager.resources[TEST_PACK] = PackResources(app.resources, appfilter)
}

/** Runs the main looper until check holds; background work gets up to 5 s. */
fun waitUntil(what: String, check: () -> Boolean) {
    // 500 rounds of 10 ms looper time plus 10 ms real sleep give about 5 s before the failure.
    repeat(500) {
        // Advancing the clock also runs frame callbacks such as view animations.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        // Checked after each advance, so even a condition that already holds costs one 10 ms step.
        if (check()) return
        Thread.sleep(10)
    }
    fail("timed out waiting for $what")
}

/** Puts the app's .Main on a panel slot, with no icon stored. */
fun insertTestApp(panel: Int, position: Int, pkg: String = "com.test.app") = ActionDatabase(RuntimeEnvironment.getApplication()).run {
    // Opens before the insert and closes after it, so each call stands alone.
    openWritableDatabase()
    insertAction(ContentValues().apply {
        put("appName", "Test App"); put("packageName", pkg); put("activityName", "$pkg.Main")
        put("appType", 2); put("panelNumber", panel); put("positionOnPanel", position)
    })
    close()
}

/** Answers the gallery pick the screen started with an image, then the square crop it starts. */
fun answerImagePickAndCrop(activity: Activity) {
    val pick = shadowOf(activity).nextStartedActivityForResult.intent
    assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
    assertEquals("image/*", pick.type)
    val picked = File(activity.cacheDir, "picked.png")
    // A 300x200 PNG in the cache dir is returned as the gallery pick.
    picked.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    // Returned as a file URI, which the crop request must then carry as its data.
    shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))

    val crop = shadowOf(activity).nextStartedActivityForResult.intent
    assertEquals(CropImageActivity::class.java.name, crop.component!!.className)
    assertEquals(Uri.fromFile(picked), crop.data)
    // The crop must ask for a square, aspect 1 by 1.
    assertEquals(listOf(1, 1), listOf(crop.getIntExtra("aspect_x", 0), crop.getIntExtra("aspect_y", 0)))
    val output = crop.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
    // The picked file is copied to the crop's output path uncropped, so the screen reads a 300x200
    // image back.
    picked.copyTo(File(output.path!!), overwrite = true)
    // The output URI is echoed back in the result's EXTRA_OUTPUT.
    shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, Intent().putExtra(MediaStore.EXTRA_OUTPUT, output))
}

/** Checks the colour picker was asked for that colour (11 panel, 12 actions, 13 icon) and answers it. */
fun answerColorPicker(activity: Activity, code: Int) {
    val picker = shadowOf(activity).nextStartedActivityForResult.intent
    assertEquals("com.sollazo.assistivetouch.activity.ColorPickerActivity", picker.component!!.className)
    assertEquals(code, picker.getIntExtra("EXTRA_REQUEST_PANEL_NUMBER", 0))
    // Answers OK with an empty intent, so no colour comes back.
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent())
}

/**
 * Resources built on the app's assets, display metrics and configuration, overriding only the
 * identifier and XML lookups.
 */
private class PackResources(base: Resources, private val appfilter: String) :
    Resources(base.assets, base.displayMetrics, base.configuration) {

    override fun getIdentifier(name: String?, defType: String?, defPackage: String?): Int = when {
        // Any nonzero id works, since getXml below ignores its id; unknown names give 0, the
        // not-found value.
        defType == "xml" && name == "appfilter" -> 1
        defType == "drawable" && name == "pack_icon" -> R.drawable.ic_android_black_24dp
        else -> 0
    }

    override fun getXml(id: Int): XmlResourceParser =
        TextXmlParser(Xml.newPullParser().apply { setInput(StringReader(appfilter)) })
}

/**
 * Wraps a pull parser as an XmlResourceParser: XmlPullParser calls go to p, and AttributeSet calls
 * go to an adapter over p. Members that both interfaces declare are overridden to read from p,
 * since Kotlin requires that when two delegates supply the same member.
 */
private class TextXmlParser(private val p: XmlPullParser) :
    XmlResourceParser, XmlPullParser by p, AttributeSet by Xml.asAttributeSet(p) {
    override fun getAttributeCount() = p.attributeCount
    override fun getAttributeName(index: Int): String? = p.getAttributeName(index)
    override fun getAttributeValue(index: Int): String? = p.getAttributeValue(index)
    override fun getAttributeValue(namespace: String?, name: String?): String? = p.getAttributeValue(namespace, name)
    override fun getPositionDescription(): String? = p.positionDescription
    override fun getAttributeNamespace(index: Int): String? = p.getAttributeNamespace(index)
    /**
     * Nothing to release for a string reader.
     */
    override fun close() {}
}
