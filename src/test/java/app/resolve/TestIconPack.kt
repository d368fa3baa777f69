package app.resolve

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.res.Resources
import android.content.res.XmlResourceParser
import android.os.Looper
import android.util.AttributeSet
import android.util.Xml
import com.sollazo.assistivetouch.R
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPackageManager
import org.xmlpull.v1.XmlPullParser
import java.io.StringReader

const val TEST_PACK = "com.test.iconpack"

/**
 * Installs an icon pack the launcher-theme query finds. Its res/xml/appfilter is the text given,
 * and its one drawable "pack_icon" is the app's ic_android_black_24dp.
 */
fun installTestIconPack(appfilter: String) {
    val app = RuntimeEnvironment.getApplication()
    val pm = shadowOf(app.packageManager)
    val appInfo = ApplicationInfo().apply { packageName = TEST_PACK }
    pm.installPackage(PackageInfo().apply { packageName = TEST_PACK; applicationInfo = appInfo })
    pm.addResolveInfoForIntent(Intent("org.adw.launcher.THEMES"), ResolveInfo().apply {
        activityInfo = ActivityInfo().apply {
            packageName = TEST_PACK
            name = "$TEST_PACK.Main"
            applicationInfo = appInfo
        }
        nonLocalizedLabel = "Test Pack"
    })
    ShadowPackageManager.resources[TEST_PACK] = PackResources(app.resources, appfilter)
}

/** Runs the main looper until check holds; background work gets up to 5 s. */
fun waitUntil(what: String, check: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (check()) return
        Thread.sleep(10)
    }
    fail("timed out waiting for $what")
}

private class PackResources(base: Resources, private val appfilter: String) :
    Resources(base.assets, base.displayMetrics, base.configuration) {

    override fun getIdentifier(name: String?, defType: String?, defPackage: String?): Int = when {
        defType == "xml" && name == "appfilter" -> 1
        defType == "drawable" && name == "pack_icon" -> R.drawable.ic_android_black_24dp
        else -> 0
    }

    override fun getXml(id: Int): XmlResourceParser =
        TextXmlParser(Xml.newPullParser().apply { setInput(StringReader(appfilter)) })
}

private class TextXmlParser(private val p: XmlPullParser) :
    XmlResourceParser, XmlPullParser by p, AttributeSet by Xml.asAttributeSet(p) {
    override fun getAttributeCount() = p.attributeCount
    override fun getAttributeName(index: Int): String? = p.getAttributeName(index)
    override fun getAttributeValue(index: Int): String? = p.getAttributeValue(index)
    override fun getAttributeValue(namespace: String?, name: String?): String? = p.getAttributeValue(namespace, name)
    override fun getPositionDescription(): String? = p.positionDescription
    override fun getAttributeNamespace(index: Int): String? = p.getAttributeNamespace(index)
    override fun close() {}
}
