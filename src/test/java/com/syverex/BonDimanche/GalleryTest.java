package com.syverex.BonDimanche;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {
    @Test
    public void launcherOpensGalleryWithOneThumbnailPerIndexEntry() throws Exception {
        AppCompatActivity activity = (AppCompatActivity) Start.launch();
        assertTrue(activity instanceof Gallery139136);
        assertEquals(activity.getString(R.string.Gallery139136_activity_title), activity.getSupportActionBar().getTitle());
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        assertTrue(recycler.getLayoutManager() instanceof GridLayoutManager);
        assertTrue(recycler.getItemDecorationAt(0) instanceof GridSpacingDecoration);
        assertNotNull(activity.findViewById(R.id.contentAdLayout));

        int entries = activity.getResources().getStringArray(R.array.Gallery139136_photo_index_files).length;
        assertTrue(Start.idleUntil(() -> Start.shownThumbnails(activity) == entries));
        assertEquals(entries, recycler.getChildCount());
    }

    @Test
    public void thumbnailLoadsInBackgroundThenASecondBindIsServedFromTheCache() throws Exception {
        RecyclerView recycler = Start.launch().findViewById(R.id.recycler);
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(0);
        ImageView thumbnail = holder.itemView.findViewById(R.id.thumbnail);
        // Not cached yet: the tag names the requested path until the background load sets it.
        assertEquals("Gallery139136/gallery_0/photo1.jpg", thumbnail.getTag());
        assertTrue(Start.idleUntil(() -> thumbnail.getDrawable() != null));
        Drawable loaded = thumbnail.getDrawable();

        thumbnail.setImageDrawable(null);
        recycler.getAdapter().bindViewHolder(holder, 0);
        assertSame(loaded, thumbnail.getDrawable());
        assertNull(thumbnail.getTag());
    }
}
