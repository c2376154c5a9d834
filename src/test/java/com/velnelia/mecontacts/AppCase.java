package com.velnelia.mecontacts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import com.android.internal.view.menu.MenuBuilder;
import com.velnelia.mecontacts.database.DatabaseHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Each test gets a fresh application; the statics that outlive it (the database helper, the
 * storage folder Utils fixed when it loaded) are pointed at that application's state here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    private static File external;
    protected Context context;

    @Before
    public void resetApp() throws Exception {
        Field singleton = DatabaseHelper.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        if (external == null)
            external = Files.createTempDirectory("mecontacts-external").toFile();
        File storage = new File(external, Utils.STORAGE_DIR_NAME);
        File[] files = storage.listFiles();
        for (int i = 0; files != null && i < files.length; i++)
            files[i].delete();
        ShadowEnvironment.setExternalStorageDirectory(external.toPath());
        context = RuntimeEnvironment.getApplication();
    }

    protected MeContacts launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(context, MeContacts.class);
        MeContacts activity = Robolectric.buildActivity(MeContacts.class, launcher).setup().get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the options menu item with this title, as a tap on it does. */
    protected static void clickMenu(Activity activity, String title) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        if (menu == null) {
            menu = new MenuBuilder(activity);
            activity.onCreateOptionsMenu(menu);
        }
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(title)) {
                ((MenuBuilder) menu).performItemAction(item, 0);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }
}
