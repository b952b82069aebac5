/*
 * Robolectric tests that start MainActivity through the manifest's launcher intent and drive it as
 * a user would: typing into fields, tapping views and menu items, and feeding activity results
 * back. Small helpers read and set field text, drain the main looper so that dialogs shown through
 * fragments appear, register fake camera and mail apps with the shadow package manager, and write
 * real JPEGs at the receipt path. The receipt tests depend on order. A chooser must be started and
 * taken with chooser() before receiveResult is given that same intent, and the image must exist on
 * disk before the result arrives.
 */
package ixdavel.andriod.email.fillups;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;

/**
 * Native graphics mode gives real bitmap encoding and decoding, which the JPEG files and the
 * thumbnail width check rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * The application context, whose shared preferences are the ones the activity reads, so values
     * written here before launch reach it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Starts the activity that the manifest names for the launcher, as the launcher does. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // Resolves the activity that carries the launcher category in the manifest; if there is
        // none the call gives null and the next line fails with a NullPointerException.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<T> launcher = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start, post-create and resume and makes the window visible, so
        // callers get a resumed activity; the start test relies on that for the ad's state.
        return Robolectric.buildActivity(launcher, intent).setup();
    }

    private static MainActivity open() throws ClassNotFoundException {
        // Drops the controller, so tests that use this cannot pause or destroy the activity.
        return MainActivityTest.<MainActivity>launch().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * setText runs the field's text watchers at once, so totals can be checked right after without
     * idling.
     */
    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static void idle() {
        // Runs every task posted to the main looper; dialogs shown through fragment transactions
        // appear only after this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String date(DatePickerDialog dialog) {
        DatePicker p = dialog.getDatePicker();
        // DatePicker months count from 0, so month 1, day 9, year 2024 reads "2/9/2024", the same
        // unpadded M/D/YYYY form as the date field.
        return (p.getMonth() + 1) + "/" + p.getDayOfMonth() + "/" + p.getYear();
    }

    /** Another app with an activity that answers the filter. */
    private void install(String pkg, IntentFilter filter) {
        // The activity class is the package name plus ".Main", the component the camera test
        // expects on the camera intent.
        ComponentName app = new ComponentName(pkg, pkg + ".Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(app);
        // Without a filter, queries by action or by mailto scheme would not find this app.
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    private File receiptFile() {
        // External storage, then the folder named by photo_storage_dir, then Receipt.jpg: the
        // camera's output target and the destination of gallery copies.
        return new File(new File(Environment.getExternalStorageDirectory(), context.getString(R.string.photo_storage_dir)), "Receipt.jpg");
    }

    /** A small real JPEG, as a camera or a gallery would leave it. */
    private static void writeImage(File file, int color) throws Exception {
        // Sixteen pixels wide, so a quarter-size decode gives the width of 4 that the thumbnail
        // test checks.
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Taps the view and returns the chooser that it starts for request code 9. */
    private static Intent chooser(Activity a, int id) {
        a.findViewById(id).performClick();
        // Takes the intent off the shadow's queue, so each call sees the next start; if the tap
        // started nothing this is null and the next line fails.
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(9, started.requestCode);
        return started.intent;
    }

    /** The gallery app: its MediaStore DATA column names the file that the Uri's path gives. */
    public static class Gallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor's columns are the caller's projection and its one row holds one value, so
            // a projection of any other length than one makes addRow throw.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {uri.getPath()});
            return cursor;
        }

        /**
         * The remaining operations give null or 0, so the provider only answers reads.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void startShowsTheFormWithTodayAndTheSavedDriver() throws Exception {
        // commit() writes before returning, so the driver is stored before launch() reads it.
        context.getSharedPreferences(context.getString(R.string.SPDetails), Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.SPCDriver), "Ann Lee").commit();
        ActivityController<MainActivity> controller = launch();
        MainActivity a = controller.get();
        Calendar today = Calendar.getInstance();
        assertEquals(a.getString(R.string.app_name), a.getSupportActionBar().getTitle());
        // Today in the form's unpadded M/D/YYYY, with the month moved from 0-based to 1-based; 5
        // March 2024 gives "3/5/2024".
        assertEquals((today.get(Calendar.MONTH) + 1) + "/" + today.get(Calendar.DAY_OF_MONTH) + "/" + today.get(Calendar.YEAR),
                text(a, R.id.editTextDate));
        assertEquals("Ann Lee", text(a, R.id.editTextDriver));
        // Nothing opens on start, though the notes field opens a dialog when it gets focus.
        assertNull(ShadowDialog.getLatestDialog());
        AdView ad = a.findViewById(R.id.ads);
        // The text comes from loadAd, and the state "resumed" shows that resume ran after loadAd
        // during setup.
        assertEquals("Ad", ad.getText().toString());
        assertEquals("resumed", ad.state);
        // The activity's pause must reach the ad's pause, and its destroy the ad's destroy.
        controller.pause();
        assertEquals("paused", ad.state);
        controller.stop().destroy();
        assertEquals("destroyed", ad.state);
    }

    @Test
    public void calendarIconAndDateFieldOpenThePickerOnTheLastChosenDate() throws Exception {
        MainActivity a = open();
        a.findViewById(R.id.imageViewCal).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(text(a, R.id.editTextDate), date(picker));
        // Months count from 0 here, so 1 is February, read back as "2/9/2024".
        picker.updateDate(2024, 1, 9);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2/9/2024", text(a, R.id.editTextDate));

        // The date field opens the same picker, starting from the date just chosen rather than
        // today.
        a.findViewById(R.id.editTextDate).performClick();
        idle();
        picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals("2/9/2024", date(picker));
        // A two-digit year is taken as 20xx.
        ((MainActivity.DatePickerFragment) a.getSupportFragmentManager().findFragmentByTag("datePicker"))
                .onDateSet(picker.getDatePicker(), 25, 11, 31);
        assertEquals("12/31/2025", text(a, R.id.editTextDate));
    }

    @Test
    public void quantityAndPriceGiveTheTotal() throws Exception {
        MainActivity a = open();
        // A comma counts as a decimal point: 12.5 × 3.5 = 43.75.
        type(a, R.id.editTextGallons, "12,5");
        type(a, R.id.editTextPPG, "3.5");
        assertEquals("43.75", text(a, R.id.editTextTotal));
        type(a, R.id.editTextGallons, "10");
        // The total keeps two decimals: 10 × 3.5 gives "35.00".
        assertEquals("35.00", text(a, R.id.editTextTotal));
        // The quantity watcher takes an unusable quantity as 0.
        type(a, R.id.editTextGallons, "x");
        assertEquals("0.00", text(a, R.id.editTextTotal));
    }

    @Test
    public void priceWatcherClearsTheTotalWithoutAPriceAndKeepsItWithoutAQuantity() throws Exception {
        MainActivity a = open();
        type(a, R.id.editTextGallons, "2");
        // 2 × 1.25 = 2.50, a comma price being read like a comma quantity.
        type(a, R.id.editTextPPG, "1,25");
        assertEquals("2.50", text(a, R.id.editTextTotal));
        // A zero price empties the total rather than showing 0.00.
        type(a, R.id.editTextPPG, "0");
        assertEquals("", text(a, R.id.editTextTotal));
        type(a, R.id.editTextPPG, "3");
        assertEquals("6.00", text(a, R.id.editTextTotal));
        type(a, R.id.editTextPPG, "");
        assertEquals("", text(a, R.id.editTextTotal));
        // A hand-typed total; with no quantity, the next price change must leave it as it is.
        type(a, R.id.editTextTotal, "9.99");
        type(a, R.id.editTextGallons, "");
        type(a, R.id.editTextPPG, "3");
        assertEquals("9.99", text(a, R.id.editTextTotal));
    }

    @Test
    public void notesDialogOpensOnFocusOrTapAndOnlyOkCopiesTheTextBack() throws Exception {
        MainActivity a = open();
        TextView notes = a.findViewById(R.id.editTextNotes);
        notes.setText("Tyres checked");
        // Focus alone opens the dialog, without a tap.
        notes.requestFocus();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Notes", shadowOf(dialog).getTitle());
        // The dialog's field has the same id as the form's, so it must be looked up through the
        // dialog.
        TextView edit = dialog.findViewById(R.id.editTextNotes);
        assertEquals("Tyres checked", edit.getText().toString());
        edit.setText("Tyres and oil checked");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Tyres and oil checked", notes.getText().toString());

        // A tap opens it too, with the text that OK copied back.
        notes.performClick();
        idle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        edit = dialog.findViewById(R.id.editTextNotes);
        assertEquals("Tyres and oil checked", edit.getText().toString());
        edit.setText("discarded");
        // Cancel drops the edit and leaves the form field unchanged.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("Tyres and oil checked", notes.getText().toString());
    }

    @Test
    public void cameraIconAndReceiptLabelOfferTheGalleryAndEachCameraWritingReceiptJpg() throws Exception {
        install("com.example.camera", new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        MainActivity a = open();
        // Both views start the same chooser; each chooser() call takes the next started intent, so
        // the two starts are checked separately.
        for (int id : new int[] {R.id.imageViewCamera, R.id.TextViewReceipt}) {
            Intent chooser = chooser(a, id);
            Intent gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_PICK, gallery.getAction());
            assertEquals("image/*", gallery.getType());
            Parcelable[] cameras = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
            // One camera app is installed, so there is one camera intent, addressed to that app's
            // component.
            assertEquals(1, cameras.length);
            Intent camera = (Intent) cameras[0];
            assertEquals(new ComponentName("com.example.camera", "com.example.camera.Main"), camera.getComponent());
            // The camera is told to save into the receipt file, which later results read.
            assertEquals(Uri.fromFile(receiptFile()), camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        }
    }

    @Test
    public void cameraShotShowsAQuarterSizeThumbnail() throws Exception {
        MainActivity a = open();
        Intent chooser = chooser(a, R.id.imageViewCamera);
        // Written after the chooser starts and before the result, as a camera saving to the output
        // Uri would.
        writeImage(receiptFile(), Color.BLUE);
        // A null data intent is taken as a camera shot, read from the receipt file.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, null);
        ImageView thumbnail = a.findViewById(R.id.imageViewReceipt);
        assertEquals(View.VISIBLE, thumbnail.getVisibility());
        // 16 ÷ 4 = 4: the thumbnail is decoded at a quarter of the 16-pixel source width.
        assertEquals(4, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
        // A camera may also answer with an empty result: no action and no Uri.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        // No toast, so an empty intent is handled like no intent while the file is readable.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void galleryPickIsCopiedOverReceiptJpgAndShown() throws Exception {
        // Registers Gallery under the authority "gallery", so the Uri below resolves to it.
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        MainActivity a = open();
        Intent chooser = chooser(a, R.id.imageViewCamera);
        File picked = new File(context.getCacheDir(), "picked.jpg");
        writeImage(picked, Color.RED);
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery" + picked.getPath())));
        // Byte for byte the same: the pick is copied as it is, not re-encoded.
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(receiptFile().toPath()));
        assertEquals(View.VISIBLE, a.findViewById(R.id.imageViewReceipt).getVisibility());
    }

    @Test
    public void unreadableReceiptShowsTheErrorAndNoThumbnail() throws Exception {
        MainActivity a = open();
        Intent chooser = chooser(a, R.id.imageViewCamera);
        // A gallery Uri that no app answers for, then a camera that saved no image.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nobody/1")));
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, null);
        // One toast for each failed result.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(a.getString(R.string.rcpt_err), ShadowToast.getTextOfLatestToast());
        // After a failure the thumbnail stays hidden.
        assertEquals(View.GONE, a.findViewById(R.id.imageViewReceipt).getVisibility());
    }

    @Test
    public void emailSendsTheFormToMailAppsAndSavesTheDriver() throws Exception {
        MainActivity a = open();
        type(a, R.id.editTextVeh, "Truck 7");
        type(a, R.id.editTextOdo, "1200");
        type(a, R.id.editTextDriver, "Ann Lee");
        type(a, R.id.editTextStation, "Main St Fuel");
        type(a, R.id.editTextCity, "Springfield");
        type(a, R.id.editTextGallons, "10");
        type(a, R.id.editTextPPG, "3.5");
        type(a, R.id.editTextCard, "1234");
        // The literal text "null" counts as no notes and is sent as "n/a".
        type(a, R.id.editTextNotes, "null");
        String date = text(a, R.id.editTextDate);

        // No mail app: the message itself, without a receipt while none shows.
        shadowOf(a).clickMenuItem(R.id.action_email);
        // Started with startActivity, not for a result, so it is taken from the plain start queue.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals("Send via email", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        // No package means any app that handles the send may take it.
        assertNull(mail.getPackage());
        assertEquals("Fuel Purchase for Truck 7 on " + date, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Non-breaking spaces are turned into plain ones, so the lines match whichever space the
        // body uses.
        String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().replace('\u00a0', ' ');
        for (String line : new String[] {"Date: " + date, "Odometer: 1200", "Vehicle: Truck 7", "Driver: Ann Lee",
                "Station: Main St Fuel", "City: Springfield", "Price/Unit: 3.5", "Quantity: 10", "Total: 35.00",
                "Card: 1234", "Notes: n/a"}) {
            // Each line must end with a newline, so "Quantity: 10" cannot match as the start of a
            // longer value such as 100.
            assertTrue(body, body.contains(line + "\n"));
        }
        // No receipt is attached while the thumbnail is hidden.
        assertNull(mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        // Two mail apps: one copy for each, with the receipt that now shows.
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        // A mailto filter on SENDTO is what makes an installed app count as a mail app here.
        mailto.addDataScheme("mailto");
        install("com.example.mail", mailto);
        install("com.example.post", mailto);
        Intent camera = chooser(a, R.id.imageViewCamera);
        writeImage(receiptFile(), Color.GREEN);
        // Makes the receipt show, so the next email attaches it.
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        shadowOf(a).clickMenuItem(R.id.action_email);
        chooser = shadowOf(a).getNextStartedActivity();
        mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // One send intent per mail app: one as the main intent, the other among the initial
        // intents.
        Intent other = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // Compared as sets, since which app comes first is not fixed.
        assertEquals(new HashSet<>(Arrays.asList("com.example.mail", "com.example.post")),
                new HashSet<>(Arrays.asList(mail.getPackage(), other.getPackage())));
        assertEquals(Collections.singletonList(Uri.fromFile(receiptFile())), mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        assertEquals(mail.getStringExtra(Intent.EXTRA_SUBJECT), other.getStringExtra(Intent.EXTRA_SUBJECT));

        // A fresh launch shows the driver, so sending stored it in preferences.
        assertEquals("Ann Lee", text(open(), R.id.editTextDriver));
    }
}
