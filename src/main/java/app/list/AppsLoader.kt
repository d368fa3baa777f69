package app.list

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import app.panel.AppInfo
import com.sollazo.assistivetouch.MyApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

object AppsLoader {

    private val cachedApps = arrayListOf<AppInfo>()

    /**
     * The launcher activities, each with its package's last update time, that cachedApps was
     * built from.
     */
    private var cachedKey = emptyList<String>()

    fun loadAppsFlow(): Flow<ArrayList<AppInfo>> = flow {
        loadInstalledApps()
        // Each collector receives a copy, so a later rebuild does not change a list on screen.
        emit(ArrayList(cachedApps))
    }.flowOn(Dispatchers.IO)

    @SuppressLint("WrongConstant")
    private fun loadInstalledApps() {
        val pm = MyApplication.myApplication.packageManager
        val mainIntent = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        }
        val mainResolveInfo: MutableList<ResolveInfo> =
            pm.queryIntentActivities(mainIntent, PackageManager.GET_META_DATA)

        // The list is rebuilt only when an app was added, removed or updated (an update can change
        // its label or icon); otherwise the previous entries are emitted again.
        val key = mainResolveInfo.map {
            val updated = try {
                pm.getPackageInfo(it.activityInfo.packageName, 0).lastUpdateTime
            } catch (e: PackageManager.NameNotFoundException) {
                0L
            }
            "${it.activityInfo.packageName}/${it.activityInfo.name}@$updated"
        }
        if (key == cachedKey) return
        cachedKey = key

        cachedApps.clear()
        // Sorted by display label before building, so cachedApps keeps that order.
        mainResolveInfo.sortWith(ResolveInfo.DisplayNameComparator(pm))
        mainResolveInfo.forEach { resolve ->
            val info = AppInfo().apply {
                packageName = resolve.activityInfo.applicationInfo.packageName
                activityName = resolve.activityInfo.name
                appName = resolve.loadLabel(pm).toString()
                icon = resolve.activityInfo.loadIcon(pm)
                buildLaunchIntent(
                    ComponentName(
                        resolve.activityInfo.applicationInfo.packageName,
                        resolve.activityInfo.name
                    ),
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                )
                appType = 2
            }
            cachedApps.add(info)
        }
    }
}
