/*
 * Tests of the long-press set-as-wallpaper action. They cover copying the photo into the public
 * Pictures folder, registering it in MediaStore and offering it through an ATTACH_DATA chooser,
 * and setting it directly when no chooser can start. They also cover the storage permission
 * request, its refusal and its rationale dialog. Each test installs an in-memory MediaStore
 * provider before launching the gallery, so the app's inserts land in a table the test can read
 * back.
 */
package com.syverex.BonDimanche;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {
    /**
     * The storage permission that the wallpaper action asks for before writing the copy.
     */
    private static final String PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * The device's MediaStore images table, which takes an insert that sets _data as a targetSdk 28
     * app's MediaStore does; Robolectric's own media provider refuses it.
     */
    public static class MediaProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // create(null) makes an in-memory database, empty for each new provider instance.
            db = SQLiteDatabase.create(null);
            // Only _id and _data exist, enough to map the returned row URI back to the copied
            // file's path.
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The URI, row id included, is ignored: every query returns all rows of images, so the
            // first test reads its single row.
            return db.query("images", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the given URI; for example, row id 1 gives the URI
            // followed by /1.
            return ContentUris.withAppendedId(uri, db.insert("images", null, values));
        }

        @Override
        public String getType(Uri uri) {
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

    private Activity gallery;
    private File folder;

    @Before
    public void setUp() throws Exception {
        // Registered before launch so that the app's resolver reaches this provider under the
        // MediaStore authority.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        gallery = Start.launch();
        // Where the copies are expected: a Bon Dimanche folder in the public Pictures directory.
        folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Bon Dimanche");
    }

    private void pickSetAsWallpaper(int position) {
        // Group 1 is the set-as-wallpaper item of the thumbnail's context menu, and selecting it
        // must report the item handled.
        assertTrue(gallery.onContextItemSelected(GalleryTest.contextMenuItem(gallery, position, 1)));
    }

    /** The ATTACH_DATA intent inside the chooser that the gallery started, or null. */
    private Intent startedAttachData() {
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        // The chooser carries the ATTACH_DATA intent in EXTRA_INTENT; if no activity was started,
        // this returns null.
        return chooser == null ? null : (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static byte[] photo(int number) throws Exception {
        // Photo files are numbered from 1, so position 1 corresponds to photo(2).
        return Files.readAllBytes(Paths.get("src/main/assets/Gallery139136/gallery_0/photo" + number + ".jpg"));
    }

    @Test
    public void setAsWallpaperCopiesThePhotoAndOffersItsMediaStoreUri() throws Exception {
        // Granted up front so that the copy happens at once, without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSION);
        pickSetAsWallpaper(1);

        // wallpaper.jpg is the name the first copy gets.
        File copy = new File(folder, "wallpaper.jpg");
        assertArrayEquals(photo(2), Files.readAllBytes(copy.toPath()));
        // The first broadcast asks the media scanner to index the new copy.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        Intent attach = startedAttachData();
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        // The offered URI must be a MediaStore row whose _data is the copy's absolute path.
        try (Cursor row = gallery.getContentResolver().query(attach.getData(), null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(copy.getAbsolutePath(), row.getString(row.getColumnIndex(MediaStore.Images.Media.DATA)));
        }

        // Done again: the name is taken, so the copy gets the next free one.
        pickSetAsWallpaper(1);
        // wallpaper.jpg now exists, so the copy gets 1 added before the extension.
        assertArrayEquals(photo(2), Files.readAllBytes(new File(folder, "wallpaper1.jpg").toPath()));
        assertEquals(Intent.ACTION_ATTACH_DATA, startedAttachData().getAction());
    }

    @Test
    public void withNoChooserThePhotoIsSetDirectlyAndTheChangeIsToastedOnce() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSION);
        // With checkActivities on, startActivity throws for intents that nothing resolves, so the
        // chooser cannot open and the photo is set directly.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        pickSetAsWallpaper(2);

        WallpaperManager wallpaperManager = WallpaperManager.getInstance(gallery);
        // Pixel (48, 48) of the system wallpaper must match a fresh decode of photo3.jpg, the
        // asset at position 2.
        int set = shadowOf(wallpaperManager).getBitmap(WallpaperManager.FLAG_SYSTEM).getPixel(48, 48);
        try (InputStream in = gallery.getAssets().open("Gallery139136/gallery_0/photo3.jpg")) {
            assertEquals(BitmapFactory.decodeStream(in).getPixel(48, 48), set);
        }
        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        // Idling delivers both broadcasts, yet only one toast may appear.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(gallery.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutPermissionItIsRequestedAndARefusalDoesNothing() throws Exception {
        // Without the grant, the action requests the permission with request code 2.
        pickSetAsWallpaper(0);
        assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] { PERMISSION }, shadowOf(gallery).getLastRequestedPermission().requestedPermissions);
        // Robolectric records the permission screen as a started activity; consuming it here keeps
        // the null check below about the gallery's own starts.
        shadowOf(gallery).getNextStartedActivity(); // the system's permission screen

        // A denial starts nothing and writes nothing, so the folder is never created.
        gallery.onRequestPermissionsResult(2, new String[] { PERMISSION }, new int[] { PackageManager.PERMISSION_DENIED });
        assertNull(shadowOf(gallery).getNextStartedActivity());
        assertFalse(folder.exists());

        // A later grant with the same code carries out the action for position 0 without it being
        // picked again, copying photo1.jpg.
        gallery.onRequestPermissionsResult(2, new String[] { PERMISSION }, new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(Intent.ACTION_ATTACH_DATA, startedAttachData().getAction());
        assertArrayEquals(photo(1), Files.readAllBytes(new File(folder, "wallpaper.jpg").toPath()));
    }

    @Test
    public void rationaleDialogAsksFirstAndOkRequestsThePermission() throws Exception {
        // When a rationale is due, the gallery shows a dialog first and requests nothing yet.
        shadowOf(gallery.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSION, true);
        pickSetAsWallpaper(0);
        assertNull(shadowOf(gallery).getLastRequestedPermission());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title view is found by the appcompat alertTitle id.
        TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals(gallery.getString(R.string.file_save_permission_request), title.getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The request comes after the click, so the test waits for it on the main looper instead
        // of reading it at once.
        assertTrue(Start.idleUntil(() -> shadowOf(gallery).getLastRequestedPermission() != null));
        // The dialog path uses request code 2, the same as a direct request.
        assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);
    }
}
