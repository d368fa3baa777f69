package app.resolve

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.util.Xml
import androidx.core.content.res.ResourcesCompat
import org.xmlpull.v1.XmlPullParser

/**
 * Reads an installed icon pack: its appfilter (res/xml/appfilter or assets/appfilter.xml) maps
 * "ComponentInfo{package/activity}" to a drawable name, and the drawables come from the pack's
 * resources. Call setIconPack, then load, then hand over the map to fill through iconCache.
 */
class IconPackHelper {

    private var iconPackName = ""
    private var packResources: Resources? = null
    private val componentMap = LinkedHashMap<String, String>()

    /**
     * Assigning a map fills it with every component to drawable entry read by load.
     */
    var iconCache: MutableMap<String, String> = LinkedHashMap()
        set(value) {
            value.putAll(componentMap)
            field = value
        }

    fun setIconPack(packageName: String) {
        iconPackName = packageName
    }

    /**
     * A pack that is not installed or has no appfilter leaves the map empty.
     */
    fun load(context: Context) {
        componentMap.clear()
        try {
            val res = context.packageManager.getResourcesForApplication(iconPackName)
            packResources = res
            val xmlId = res.getIdentifier("appfilter", "xml", iconPackName)
            if (xmlId > 0) {
                readAppFilter(res.getXml(xmlId))
            } else {
                res.assets.open("appfilter.xml").use { input ->
                    readAppFilter(Xml.newPullParser().apply { setInput(input, null) })
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Reads every <item component="ComponentInfo{...}" drawable="name"/>.
     */
    private fun readAppFilter(parser: XmlPullParser) {
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && parser.name == "item") {
                val component = parser.getAttributeValue(null, "component")
                val drawable = parser.getAttributeValue(null, "drawable")
                if (!component.isNullOrEmpty() && !drawable.isNullOrEmpty()) {
                    componentMap[component] = drawable
                }
            }
            event = parser.next()
        }
    }

    /**
     * The drawable of that name in the pack, or null when the pack has none.
     */
    fun getDrawable(drawableName: String): Drawable? {
        val res = packResources ?: return null
        val id = res.getIdentifier(drawableName, "drawable", iconPackName)
        return if (id > 0) ResourcesCompat.getDrawable(res, id, null) else null
    }

    /**
     * Every drawable name the appfilter uses, once each, in file order.
     */
    fun drawableNames(): List<String> = componentMap.values.distinct()
}
