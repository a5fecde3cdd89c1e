/*
 * Full-screen view of one gallery photo: it reads the position from the launching intent and
 * builds the asset path. It shows the cached drawable at once, or leaves the view empty until the
 * background load sets it.
 */
package com.syverex.BonDimanche;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * Shows one photo of the gallery, R.array.Gallery139136_photo_files[index_position], in full.
 */
public class Gallery139136_Content extends AndromoActivity {
    protected ImageView photoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery139136_activity_title);

        // A missing extra falls back to 0, the first photo; a position past the array's end throws
        // ArrayIndexOutOfBoundsException.
        int position = getIntent().getIntExtra("index_position", 0);
        String[] photoFiles = getResources().getStringArray(R.array.Gallery139136_photo_files);
        String photoPath = "Gallery139136/gallery_0/" + photoFiles[position];

        photoView = findViewById(R.id.photo);
        ImageLoadTask task = new ImageLoadTask(photoView, photoPath);
        // ImageLoadTask sets its result only while the tag equals this path, so the tag must name
        // the path before the task can finish.
        photoView.setTag(photoPath);
        BitmapDrawable drawable = ImageCacheManager.getInstance(this).getDrawable(photoPath, task);
        if (drawable != null)
            photoView.setImageDrawable(drawable);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_content);
    }
}
