/*
 * Base class for the Robolectric tests. resetApp runs before each test: it drops the database
 * singleton, empties the storage folder and installs the fake phone provider for contacts and SMS.
 * The helpers then seed contacts, phones, photos and cells through the content resolver or the
 * adapters. Other helpers drive touches, list clicks, menu items and activity results, draining
 * the main looper after each so that posted work has run before the test asserts.
 */
package com.velnelia.mecontacts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.view.Menu;
import android.view.MenuItem;

import com.android.internal.view.menu.MenuBuilder;
import com.velnelia.mecontacts.database.CellsDbAdapter;
import com.velnelia.mecontacts.database.DatabaseHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import phone.PhoneProvider;

/**
 * Each test gets a fresh application; the statics that outlive it (the database helper, the
 * storage folder Utils fixed when it loaded) are pointed at that application's state here.
 * Graphics are native, so bitmaps decode and draw as on a phone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppCase {
    /**
     * Created once and reused by every test in the run; resetApp empties the mecontacts folder
     * inside it rather than making a new directory.
     */
    private static File external;
    protected Context context;

    @Before
    public void resetApp() throws Exception {
        // Done first so that no helper instance from the previous test's application is reused.
        forgetDatabaseHelper();
        if (external == null)
            external = Files.createTempDirectory("mecontacts-external").toFile();
        File storage = new File(external, Utils.STORAGE_DIR_NAME);
        // listFiles returns null before the folder exists, and the loop condition covers that
        // case.
        File[] files = storage.listFiles();
        for (int i = 0; files != null && i < files.length; i++)
            files[i].delete();
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(external.toPath());
        context = RuntimeEnvironment.getApplication();
        // PhoneProvider is registered for the contacts authority and for "sms", so both kinds of
        // query reach the test's fake data.
        Robolectric.setupContentProvider(PhoneProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(PhoneProvider.class, "sms");
    }

    /** Adds a contact with these mobile numbers to the phone's provider; returns its id. */
    protected long addContact(String name, String lookupKey, String... numbers) {
        ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        contact.put("lookup", lookupKey);
        Uri uri = context.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, contact);
        // The new row's id is the last segment of the returned uri; for example, .../contacts/3
        // gives 3.
        long id = Long.parseLong(uri.getLastPathSegment());
        for (String number : numbers)
            addPhone(id, number);
        return id;
    }

    /**
     * Adds one mobile number to an existing contact and returns the phone row's id, which cells
     * store as phone_id.
     */
    protected long addPhone(long contactId, String number) {
        ContentValues phone = new ContentValues();
        phone.put("contact_id", contactId);
        // data1 and data2 are the number and type columns of the common data kinds.
        phone.put("data1", number);
        phone.put("data2", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        Uri uri = context.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phone);
        return Long.parseLong(uri.getLastPathSegment());
    }

    /** Stores a cell on the seed grid, as the cell editor would. */
    protected void putCell(int cellNo, long personId, String label1, long phoneId, String phoneNo,
            String lookupKey, int action) {
        // Written with grid id 1, colour 0, an empty second label and use_photo false; the person
        // id is narrowed to int because createCell takes an int.
        new CellsDbAdapter(context).open().createCell(1, cellNo, 0, (int) personId, label1, "",
                phoneId, false, lookupKey, phoneNo, action);
    }

    /** Gives the contact a photo in the phone's provider. */
    protected void addPhoto(long contactId) {
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        ContentValues photo = new ContentValues();
        // data15 holds the photo bytes; the 40x40 red PNG goes to the contact's photo path.
        photo.put("data15", png.toByteArray());
        context.getContentResolver().insert(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId)
                .buildUpon().appendPath("photo").build(), photo);
    }

    /** A short press: down, then up 100 ms later at the same place. */
    protected static void tap(View view) {
        swipe(view, 0, 0);
    }

    /** Down, then up dx, dy away 100 ms later. */
    protected static void swipe(View view, float dx, float dy) {
        long down = SystemClock.uptimeMillis();
        // Both events are at (10, 10) plus the offset, 100 ms apart, so tap's zero offset gives a
        // down and up at the same point.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, 10 + dx, 10 + dy, 0));
        idle();
    }

    /** A tap on a list row. */
    protected static void click(ListView list, int position) {
        // A fresh row view is built from the adapter, because the row may not have been laid out
        // in the list.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle();
    }

    /** Hands the result the child activity set to the parent that started it. */
    protected static void returnResult(Activity parent, Intent started, Activity child) {
        // Passes the child's result code and intent to the parent's onActivityResult, then runs
        // whatever that posted.
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    protected static void forgetDatabaseHelper() throws Exception {
        // Reflection reaches DatabaseHelper's private static singleton; setting it to null drops
        // the instance held from an earlier test.
        Field singleton = DatabaseHelper.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
    }

    protected MeContacts launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(context, MeContacts.class);
        // setup runs create, start and resume; the idle that follows runs the work those steps
        // posted.
        MeContacts activity = Robolectric.buildActivity(MeContacts.class, launcher).setup().get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void wait(int seconds) {
        // Advances the fake clock by the given seconds and runs the tasks due in that span, such
        // as the call made after a cell animation.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(seconds));
    }

    /** Presses the options menu item with this title, as a tap on it does. */
    protected static void clickMenu(Activity activity, String title) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Robolectric holds no menu if the activity never showed one, so a menu is built and
        // filled through onCreateOptionsMenu.
        if (menu == null) {
            menu = new MenuBuilder(activity);
            activity.onCreateOptionsMenu(menu);
        }
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Titles are matched exactly; the first match is performed through the same path a tap
            // takes.
            if (item.getTitle().toString().equals(title)) {
                ((MenuBuilder) menu).performItemAction(item, 0);
                idle();
                return;
            }
        }
        // A missing title fails the test instead of doing nothing.
        throw new AssertionError("no menu item " + title);
    }
}
