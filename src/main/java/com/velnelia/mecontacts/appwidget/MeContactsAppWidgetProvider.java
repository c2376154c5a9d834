/*
 * Keeps home-screen widgets of contact shortcuts in step with two database tables: one row per
 * widget, holding its style and click action, and rows for its cells. Every update path opens both
 * adapters, draws each widget id through the adapter-taking updateAppWidget, then closes them, so
 * the adapters must be open before that method runs. Drawing fills at most five image slots. Each
 * slot shows a fixed contact, the next unused recent caller, or a launcher button, and gets a
 * click intent that dials or opens the contact depending on the widget's action. performFix
 * realigns stored ids with the system's ids before drawing.
 */
package com.velnelia.mecontacts.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.velnelia.mecontacts.CallInfo;
import com.velnelia.mecontacts.LastCalls;
import com.velnelia.mecontacts.MeContacts;
import com.velnelia.mecontacts.R;
import com.velnelia.mecontacts.Utils;
import com.velnelia.mecontacts.compatibility.Common;
import com.velnelia.mecontacts.database.AppWidgetCellsDbAdapter;
import com.velnelia.mecontacts.database.AppWidgetsDbAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * System callbacks build their own adapters on each call. The static entry points let other code
 * redraw one widget or all of them outside a broadcast.
 */
public class MeContactsAppWidgetProvider extends AppWidgetProvider {

  @Override
  public void onReceive(Context context, Intent intent) {
    super.onReceive(context, intent);
  }

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

    // Open database
    AppWidgetsDbAdapter dbAppWidgets = new AppWidgetsDbAdapter(context);
    AppWidgetCellsDbAdapter dbAppWidgetCells = new AppWidgetCellsDbAdapter(context);
    // Both adapters stay open across the loop so every id reuses the same connections. They are
    // closed only after the last id is drawn.
    dbAppWidgets.open();
    dbAppWidgetCells.open();

    for (int i = 0; i < appWidgetIds.length; i++) {
      updateAppWidget(context, appWidgetManager, dbAppWidgets, dbAppWidgetCells, appWidgetIds[i]);
    }

    // Close database
    dbAppWidgets.close();
    dbAppWidgetCells.close();

    super.onUpdate(context, appWidgetManager, appWidgetIds);
  }

  /**
   * Pairs stored ids with current system ids by position counted from the end. The reversed list
   * makes remove(0) yield the last stored id, which is matched with the last system id, and so on
   * backwards. Each differing pair rewrites the id in both tables. Example: stored [3, 7] and
   * system [5, 9, 12] rename 7 to 12 and 3 to 9, while 5 gets no stored row. Leftover stored ids
   * beyond the system count are left untouched.
   */
  private static void fixAppWidgetIds(int[] appWidgetIds, AppWidgetsDbAdapter dbAppWidgets, AppWidgetCellsDbAdapter dbAppWidgetCells) {
    ArrayList<Integer> dbIdList = dbAppWidgets.fetchAppWidgetIds();
    Collections.reverse(dbIdList);

    for (int i = appWidgetIds.length - 1; i >= 0; i--) {
      int newId = appWidgetIds[i];

      if (dbIdList.size() > 0) {
        int oldId = dbIdList.remove(0);

        if (oldId != newId) {
        dbAppWidgets.updateId(oldId, newId);
        dbAppWidgetCells.updateId(oldId, newId);
        }
      }
    }
  }

  @Override
  public void onDeleted(Context context, int[] appWidgetIds) {
    // Removes the widget row and all of its cells for each id. A later updateAppWidget for such an
    // id then finds no row and draws nothing.
    super.onDeleted(context, appWidgetIds);

    // Open database
    AppWidgetsDbAdapter dbAppWidgets = new AppWidgetsDbAdapter(context);
    AppWidgetCellsDbAdapter dbAppWidgetCells = new AppWidgetCellsDbAdapter(context);
    dbAppWidgets.open();
    dbAppWidgetCells.open();

    // Delete all appwidgets from the database
    for(int i = 0; i < appWidgetIds.length; i++) {
      dbAppWidgets.deleteAppWidget(appWidgetIds[i]);
      dbAppWidgetCells.deleteAppWidgetCellUsingAppWidgetid(appWidgetIds[i]);
    }

    // Close database
    dbAppWidgets.close();
    dbAppWidgetCells.close();
  }

  @Override
  public void onEnabled(Context context) {
    super.onEnabled(context);
  }

  @Override
  public void onDisabled(Context context) {
    super.onDisabled(context);
  }

  /**
   * Opens its own pair of adapters around a single redraw. The overload below takes open adapters,
   * which avoids reopening them for each id.
   */
  public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int mAppWidgetId) {

    // Open database
    AppWidgetsDbAdapter dbAppWidgets = new AppWidgetsDbAdapter(context);
    AppWidgetCellsDbAdapter dbAppWidgetCells = new AppWidgetCellsDbAdapter(context);
    dbAppWidgets.open();
    dbAppWidgetCells.open();


    updateAppWidget(context, appWidgetManager, dbAppWidgets, dbAppWidgetCells, mAppWidgetId);



    // Close database
    dbAppWidgets.close();
    dbAppWidgetCells.close();
  }

  /**
   * Draws one widget from its stored row. An id with no row is skipped and the widget is left as
   * it was. A slot whose PendingIntent stays null ends up with no image and no click handler.
   */
  static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, AppWidgetsDbAdapter dbAppWidgets, AppWidgetCellsDbAdapter dbAppWidgetCells, int widgetId) {

      SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
      // Slot order on the layout. The loop bound ignores any cells beyond the fifth.
      int[] imageViewIds = new int[] {R.id.ImageView01, R.id.ImageView02, R.id.ImageView03, R.id.ImageView04, R.id.ImageView05};

      // Fetch the appwidget information from the database
      AppWidget appWidget = dbAppWidgets.fetchAppWidget(widgetId);

      if (appWidget != null) {

        // Get appwidget cells
        dbAppWidgetCells.fetchAppWidgetCells(appWidget);

        // Create remote view
        RemoteViews views;

        // Decide which layout to use
        if (appWidget.style == AppWidget.STYLE_WHITE) {
          views = new RemoteViews(context.getPackageName(), R.layout.appwidget_provider);
        }
        else {
          views = new RemoteViews(context.getPackageName(), R.layout.appwidget_provider_black);
        }

        // Request information about the last calls
        LastCalls lastCalls = new LastCalls(context);
        // One iterator serves the whole widget and is shared by all recent-contact cells.
        // Successive recent cells therefore take successive, distinct callers instead of repeating
        // the first.
        Iterator<CallInfo> lastCallsIterator = lastCalls.getList().iterator();

        AppWidgetCell []cells = appWidget.getCells();

        // To draw all the contacts on the view
        for (int i = 0; i < cells.length && i < imageViewIds.length; i++) {
          // Intent and pending intent to send when the cell is clicked
          Intent intent = null;
          PendingIntent pi = null;

          if (cells[i] == null) {
            // An empty cell shows nothing and takes no recent call.
          }
          else if (cells[i].type == AppWidgetCell.TYPE_RECENT_CONTACT) {

              // Find the next phone id from the recent calls that is not already in the widget
              CallInfo callInfo = null;

              // Calls whose phone id is already shown in this widget are skipped. If the calls run
              // out, callInfo ends up null and the slot is cleared below.
              while (lastCallsIterator.hasNext()) {
                callInfo = lastCallsIterator.next();

                if (appWidget.hasPhoneId(callInfo.getPhoneId())) {
                  callInfo = null;
                }
                else {
                  break;
                }
              }

              if (callInfo != null) {

                // Load the photo
                Bitmap bitmap = getBitmap(context, appWidget.style, callInfo.isUsePhoto(), callInfo.getName1(), callInfo.getName2(), (int) callInfo.getPersonId());

                // With no bitmap, pi stays null and the slot is cleared after the switch.
                if (bitmap != null) {

                  // Set the image
                  views.setImageViewBitmap(imageViewIds[i], bitmap);

                  // Operate depending upon the action
                  switch (appWidget.action) {
                    // ACTION_CALL dials. Any other action opens the contact.
                    case AppWidget.ACTION_CALL:
                      // When the phone-number preference is on, the number-based intent is tried
                      // first. If that is off or yields null, a phone id above 0 picks the
                      // phone-row intent, and otherwise the person id is dialled. Example:
                      // preference off and phone id 0 fall through to
                      // getCallContactIntentUsingPersonId.
                      if(sharedPref.getBoolean("pref_adv_call_using_phoneno", false)){
                        intent = Common.getCallContactIntentUsingPhoneNo(callInfo.getPhoneNo());
                      }
                      if (intent==null) {
                        if (callInfo.getPhoneId() > 0) {
                          intent = Common.getCallContactIntent(callInfo.getPhoneId());
                        } else {
                          intent = Common.getCallContactIntentUsingPersonId((int) callInfo.getPersonId());
                        }
                      }

                      pi = PendingIntent.getActivity(context, 0, intent, 0);
                      break;
                    default:
                      intent = new Intent(Intent.ACTION_VIEW, Common.getPersonUri((int) callInfo.getPersonId()));
                      pi = PendingIntent.getActivity(context, 0, intent, 0);
                      break;
                  }
                }
              }
          }
          else if (cells[i].type == AppWidgetCell.TYPE_GRID) {
            // The button opens the app's main activity. SINGLE_TOP reuses that activity when it is
            // already on top, and FLAG_UPDATE_CURRENT replaces the extras of any matching
            // PendingIntent.
            if (appWidget.style == AppWidget.STYLE_WHITE) {
              views.setImageViewResource(imageViewIds[i], R.drawable.launcher_button);
            } else {
              views.setImageViewResource(imageViewIds[i], R.drawable.launcher_button_darkbg);
            }

            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("LAUNCHER"), context, MeContacts.class);
            intent.setAction("android.intent.action.MAIN");
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
          }
          else if (cells[i].type == AppWidgetCell.TYPE_CONTACT) {

            // Load the photo
            Bitmap bitmap = getBitmap(context, appWidget.style, cells[i].usePhoto, cells[i].label1, cells[i].label2, cells[i].personId);
            
            // Set the image
            views.setImageViewBitmap(imageViewIds[i], bitmap);

            // Operate depending upon the action
            switch (appWidget.action) {
              case AppWidget.ACTION_CALL:
                // Same dial order as for recent calls, using the number and ids stored on the
                // cell.
                if(sharedPref.getBoolean("pref_adv_call_using_phoneno", false)){
                  intent = Common.getCallContactIntentUsingPhoneNo(cells[i].phoneNo);
                }
                if (intent==null) {
                  if (cells[i].phoneId > 0) {
                    intent = Common.getCallContactIntent(cells[i].phoneId);
                  } else {
                    intent = Common.getCallContactIntentUsingPersonId(cells[i].personId);
                  }
                }

                pi = PendingIntent.getActivity(context, 0, intent, 0);
                break;
              default:
                // The open-contact URI is built from the cell's stored contact key together with
                // its person id.
                Uri uri = Common.getPersonUri(context, cells[i].contactKey, cells[i].personId);

                intent = new Intent(Intent.ACTION_VIEW, uri);
                pi = PendingIntent.getActivity(context, 0, intent, 0);
                break;
            }
          }

          // A slot without an intent has nothing to show: its old image and click are cleared.
          if (pi == null) {
            views.setImageViewResource(imageViewIds[i], 0);
          }
          views.setOnClickPendingIntent(imageViewIds[i], pi);
        }

        // Tell the AppWidgetManager to perform an update on the current app widget
        try {
          // Exceptions from the manager are caught here, so callers that loop over several ids go
          // on to the next widget.
          appWidgetManager.updateAppWidget(widgetId, views);

        } 
        catch (Exception ee) {
        }
      }
  }

  /**
   * Looks for a photo in external storage first, then falls back to the scaled system contact
   * photo. An exception from the system photo leaves bitmap null. With no photo, or with usePhoto
   * false, the labels are drawn onto the mutable empty bitmap. Example: usePhoto true with label1
   * null takes the else branch and draws both labels in the style colour.
   */
  protected static Bitmap getBitmap(Context context, int style, boolean usePhoto, String label1, String label2, int personId) {

    Bitmap bitmap = null;

    if (usePhoto) {
      // Load the photo
      bitmap = Utils.getPhotoFromExternalStorage(personId);

      // Is a scaled photo available?
      if (bitmap == null) {
        try {
          bitmap = Utils.getSystemContactPhoto(context, personId, true);
        }
        catch (Exception ee) {
        }
      }
    }


    if (bitmap == null) {
      bitmap = Utils.getMutableEmptyBitmap();
    }


    // On a photo only label1 is drawn, in white. Otherwise both labels are drawn, in white for
    // STYLE_BLACK and in black for any other style.
    if (usePhoto && (label1 != null)) {
      Utils.drawIntoBitmap(bitmap, label1, null, Color.WHITE, true, true);
    }
    else {
      Utils.drawIntoBitmap(bitmap, label1, label2, (style == AppWidget.STYLE_BLACK)?Color.WHITE:Color.BLACK, false, true);
    }

    return bitmap;
  }

  /**
   * Matches stored rows to the ids the manager reports before redrawing. Ids left without a stored
   * row draw nothing.
   */
  public static void performFix(Context context, AppWidgetManager appWidgetManager) {
    ComponentName thisWidget = new ComponentName(context, MeContactsAppWidgetProvider.class);
    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

    AppWidgetsDbAdapter dbAppWidgets = new AppWidgetsDbAdapter(context);
    AppWidgetCellsDbAdapter dbAppWidgetCells = new AppWidgetCellsDbAdapter(context);
    dbAppWidgets.open();
    dbAppWidgetCells.open();

    fixAppWidgetIds(appWidgetIds, dbAppWidgets, dbAppWidgetCells);

    for (int i = 0; i < appWidgetIds.length; i++) {
      updateAppWidget(context, appWidgetManager, dbAppWidgets, dbAppWidgetCells, appWidgetIds[i]);
    }

    dbAppWidgets.close();
    dbAppWidgetCells.close();
  }

  /**
   * Redraws every placed widget of this provider without changing any stored ids. Unlike
   * performFix, a widget whose id matches no row stays undrawn.
   */
  public static void updateAppWidgets(Context context, AppWidgetManager appWidgetManager) {
    ComponentName thisWidget = new ComponentName(context, MeContactsAppWidgetProvider.class);
    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
    
    // Open database
    AppWidgetsDbAdapter dbAppWidgets = new AppWidgetsDbAdapter(context);
    AppWidgetCellsDbAdapter dbAppWidgetCells = new AppWidgetCellsDbAdapter(context);
    dbAppWidgets.open();
    dbAppWidgetCells.open();

    for (int i = 0; i < appWidgetIds.length; i++) {
      updateAppWidget(context, appWidgetManager, dbAppWidgets, dbAppWidgetCells, appWidgetIds[i]);
    }
    
    // Close database
    dbAppWidgets.close();
    dbAppWidgetCells.close();
  }

}
