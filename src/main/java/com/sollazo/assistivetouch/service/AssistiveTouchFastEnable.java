/*
 * Quick settings tile that toggles TouchIconService and shows whether it is running. A tap stops
 * the service when its static instance exists and otherwise starts it, in the foreground if
 * notifications are enabled. The tile then asks to be listened to, so onStartListening refreshes
 * its state from that instance, and the notification shade is closed.
 */
package com.sollazo.assistivetouch.service;

import android.content.ComponentName;
import android.content.Intent;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import androidx.core.content.ContextCompat;

import com.sollazo.assistivetouch.utils.AppPreferences;
import com.sollazo.assistivetouch.utils.AsTouchPref;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class AssistiveTouchFastEnable extends TileService {
    /**
     * Loading the preferences waits until first use, since the service context is not ready while
     * fields are initialized.
     */
    private final Lazy settingsLazy = LazyKt.lazy(new SettingsProvider());

    private final class SettingsProvider extends Lambda<AppPreferences> implements Function0<AppPreferences> {
        SettingsProvider() {
            super(0);
        }

        @Override
        public final AppPreferences invoke() {
            return AsTouchPref.asTouchPref(AssistiveTouchFastEnable.this);
        }
    }

    private AppPreferences getSettings() {
        return (AppPreferences) this.settingsLazy.getValue();
    }

    @Override
    public void onClick() {
        super.onClick();
        Intent intent;
        if (TouchIconService.Companion.getInstance() != null) {
            intent = new Intent(this, TouchIconService.class);
            stopService(intent);
        } else {
            if (getSettings().isShowNotification()) {
                ContextCompat.startForegroundService(this, new Intent(this, TouchIconService.class));
            } else {
                startService(new Intent(this, TouchIconService.class));
            }
        }

        // Asks the system to bind the tile so that onStartListening runs and the state updates.
        TileService.requestListeningState(this, new ComponentName(this, AssistiveTouchFastEnable.class.getName()));
        // This broadcast collapses the notification shade so the user sees the result.
        intent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        sendBroadcast(intent);
    }

    @Override
    public void onStartListening() {
        super.onStartListening();

        updateTileState();
    }

    private void updateTileState() {
        Tile tile = this.getQsTile();
        // getQsTile returns null when the tile is not bound.
        if (tile != null) {
            // The state follows whether the icon service instance exists.
            tile.setState(TouchIconService.Companion.getInstance() != null ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
            tile.updateTile();
        }
    }
}
