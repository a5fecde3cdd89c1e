/*
 * Robolectric tests of the gallery flow, run in native graphics mode so that the JPEG assets
 * really decode. They cover launching the app, thumbnail loading through the cache, opening a
 * photo, navigating up, and the long-press menu with its share action. Each test starts from
 * Start.launch(), so the launcher declared in the manifest is what gets exercised. The static
 * helpers longPress and contextMenuItem build a thumbnail's context menu; WallpaperTest uses them
 * too.
 */
package com.syverex.BonDimanche;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ImageView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {
    @Test
    public void launcherOpensGalleryWithOneThumbnailPerIndexEntry() throws Exception {
        // Start.launch resolves the launcher through the PackageManager, so this also checks that
        // the manifest's launcher is the gallery.
        AppCompatActivity activity = (AppCompatActivity) Start.launch();
        assertTrue(activity instanceof Gallery139136);
        assertEquals(activity.getString(R.string.Gallery139136_activity_title), activity.getSupportActionBar().getTitle());
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        assertTrue(recycler.getLayoutManager() instanceof GridLayoutManager);
        assertTrue(recycler.getItemDecorationAt(0) instanceof GridSpacingDecoration);
        assertNotNull(activity.findViewById(R.id.contentAdLayout));

        int entries = activity.getResources().getStringArray(R.array.Gallery139136_photo_index_files).length;
        // Decoding happens on pool threads and the drawable is set from the main looper, so the
        // count is polled with idleUntil instead of read once.
        assertTrue(Start.idleUntil(() -> Start.shownThumbnails(activity) == entries));
        // Also checks that the grid holds exactly one child view per entry, none extra.
        assertEquals(entries, recycler.getChildCount());
    }

    @Test
    public void thumbnailLoadsInBackgroundThenASecondBindIsServedFromTheCache() throws Exception {
        RecyclerView recycler = Start.launch().findViewById(R.id.recycler);
        // Position 0 is the first entry; the tag below shows its file is photo1.jpg.
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(0);
        ImageView thumbnail = holder.itemView.findViewById(R.id.thumbnail);
        // Not cached yet: the tag names the requested path until the background load sets it.
        assertEquals("Gallery139136/gallery_0/photo1.jpg", thumbnail.getTag());
        assertTrue(Start.idleUntil(() -> thumbnail.getDrawable() != null));
        Drawable loaded = thumbnail.getDrawable();

        // Clearing the drawable first proves that the rebind, not the earlier load, sets it.
        thumbnail.setImageDrawable(null);
        recycler.getAdapter().bindViewHolder(holder, 0);
        // The same object comes back, so the second bind took it from ImageCacheManager instead of
        // decoding again.
        assertSame(loaded, thumbnail.getDrawable());
        // After a cache hit the tag is null, so no task can match this view's tag and replace the
        // drawable later.
        assertNull(thumbnail.getTag());
    }

    @Test
    public void tapOnSecondThumbnailOpensSecondPhoto() throws Exception {
        Activity gallery = Start.launch();
        RecyclerView recycler = gallery.findViewById(R.id.recycler);
        // Child 1 is the second thumbnail; Robolectric records the started activity instead of
        // running it.
        recycler.getChildAt(1).performClick();
        Intent opened = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Gallery139136_Content.class.getName(), opened.getComponent().getClassName());

        // The recorded intent builds the content screen, so index_position comes from the
        // gallery's own click handling.
        Activity content = Robolectric.buildActivity(Gallery139136_Content.class, opened).setup().get();
        ImageView photo = content.findViewById(R.id.photo);
        assertTrue(Start.idleUntil(() -> photo.getDrawable() != null));
        // Pixel (48, 48) is sampled from the shown bitmap and from a fresh decode of photo2.jpg;
        // equal colours tie the display to the second photo.
        int shown = ((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(48, 48);
        try (InputStream in = content.getAssets().open("Gallery139136/gallery_0/photo2.jpg")) {
            assertEquals(BitmapFactory.decodeStream(in).getPixel(48, 48), shown);
        }
    }

    @Test
    public void upOnPhotoReturnsToGalleryWhichHasNoUp() throws Exception {
        AppCompatActivity gallery = (AppCompatActivity) Start.launch();
        // The gallery gets no up button, which under getParentClassName means its parent array
        // names no class other than the gallery itself.
        assertEquals(0, gallery.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        Intent open = new Intent(gallery, Gallery139136_Content.class).putExtra("index_position", 0);
        AppCompatActivity content = Robolectric.buildActivity(Gallery139136_Content.class, open).setup().get();
        // The content screen does find a parent, so its up button shows.
        assertTrue((content.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // clickMenuItem goes through onOptionsItemSelected, which starts the parent with CLEAR_TOP
        // and SINGLE_TOP and then finishes this screen.
        assertTrue(shadowOf(content).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(content).getNextStartedActivity();
        assertEquals(Gallery139136.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(content.isFinishing());
    }

    /** Long-presses the thumbnail at the position: the context menu that its view builds. */
    static ContextMenuBuilder longPress(Activity gallery, int position) {
        // The builder collects what the view adds while creating its context menu, as a real long
        // press would, without any touch event.
        ContextMenuBuilder menu = new ContextMenuBuilder(gallery);
        ((RecyclerView) gallery.findViewById(R.id.recycler)).getChildAt(position).createContextMenu(menu);
        return menu;
    }

    /** The item of the group in the context menu of the thumbnail at the position. */
    static MenuItem contextMenuItem(Activity gallery, int position, int group) {
        ContextMenuBuilder menu = longPress(gallery, position);
        for (int i = 0; i < menu.size(); i++) {
            // Items are matched by group id, not by title or order; the menu test shows group 1 is
            // set-as-wallpaper and group 3 is share.
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        }
        // null when no item has that group.
        return null;
    }

    @Test
    public void longPressMenuOffersWallpaperAndShareForThatPosition() throws Exception {
        Activity gallery = Start.launch();
        // Position 2 is the third thumbnail; its menu has a header and exactly two items.
        ContextMenuBuilder menu = longPress(gallery, 2);
        assertEquals(gallery.getString(R.string.photo_context_menu_title), menu.getHeaderTitle());
        assertEquals(2, menu.size());
        assertEquals("Set as wallpaper", menu.getItem(0).getTitle());
        assertEquals(1, menu.getItem(0).getGroupId());
        assertEquals("Share", menu.getItem(1).getTitle());
        assertEquals(3, menu.getItem(1).getGroupId());
        assertEquals(2, menu.getItem(1).getItemId());
    }

    @Test
    public void shareSendsThePhotoThroughTheProvider() throws Exception {
        Activity gallery = Start.launch();
        // Choosing share for position 2 must report the item handled and start a chooser wrapping
        // an ACTION_SEND.
        assertTrue(gallery.onContextItemSelected(contextMenuItem(gallery, 2, 3)));
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI is the provider's authority followed by the asset path of photo3.jpg, the
        // third photo.
        assertEquals("content://com.syverex.BonDimanche.provider.FileAssetProvider/Gallery139136/gallery_0/photo3.jpg",
                stream.toString());
        // Reading through the ContentResolver reaches FileAssetProvider.openAssetFile; the bytes
        // must equal the source asset file exactly.
        try (InputStream in = gallery.getContentResolver().openInputStream(stream)) {
            // Paths.get resolves against the working directory, so the test must run from the
            // module root.
            assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/Gallery139136/gallery_0/photo3.jpg")),
                    in.readAllBytes());
        }
        // An asset that does not exist must reach the caller as FileNotFoundException.
        Uri missing = Uri.parse(stream.toString().replace("photo3", "none"));
        assertThrows(FileNotFoundException.class, () -> gallery.getContentResolver().openInputStream(missing));
    }
}
