/*
 * Gets the icon of one specific activity. It builds an explicit intent from the package and
 * activity names, resolves it through PackageManager, and returns that activity's icon, or null
 * when nothing matches, such as an uninstalled app or a missing activity.
 */
package com.sollazo.assistivetouch.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import com.sollazo.assistivetouch.data.AppInfo;

public final class AppIconLoader {

    public static final AppIconLoader INSTANCE = new AppIconLoader();

    private AppIconLoader() {
    }

    public final Drawable getAppIcon(Context context, AppInfo appInfo) {
        PackageManager packageManager = context.getPackageManager();
        Intent componentIntent = new Intent().setComponent(
                new ComponentName(appInfo.getPackageName(), appInfo.getActivityName()));
        ResolveInfo resolveInfo = packageManager.resolveActivity(componentIntent, 0);
        return resolveInfo != null ? resolveInfo.loadIcon(packageManager) : null;
    }
}
