/*
 * Handles two broadcasts, the package's own widget-refresh action and a system configuration
 * change, by calling MeContactsAppWidgetProvider.updateAppWidgets; other actions do nothing.
 */
package com.velnelia.mecontacts.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnelia.mecontacts.MeContacts;

/**
 * Updates all app widgets on the package's own update broadcast and on configuration changes.
 */
public class MeContactsAppWidgetBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // The refresh action is the package name plus this receiver's relative class path, so a
        // sender must build exactly that string.
        if (action.equals(MeContacts.PACKAGE + ".appwidget.MeContactsAppWidgetBroadcastReceiver")) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            MeContactsAppWidgetProvider.updateAppWidgets(context, appWidgetManager);
        } else if (action.equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            MeContactsAppWidgetProvider.updateAppWidgets(context, appWidgetManager);
        }
    }

}
