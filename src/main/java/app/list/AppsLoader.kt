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

    fun loadAppsFlow(): Flow<ArrayList<AppInfo>> = flow {
        loadInstalledApps()
        // Every collector receives this same shared list instance, not a copy.
        emit(cachedApps)
    }.flowOn(Dispatchers.IO)

    @SuppressLint("WrongConstant")
    private fun loadInstalledApps() {
        val pm = MyApplication.myApplication.packageManager
        val mainIntent = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        }
        val mainResolveInfo: MutableList<ResolveInfo> =
            pm.queryIntentActivities(mainIntent, PackageManager.GET_META_DATA)

        // The list is rebuilt only when the number of launcher activities differs from the cached
        // count; otherwise the previous entries are emitted again.
        if (cachedApps.size == mainResolveInfo.size) return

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
