/*
 * Shows the app's bundled asset photos in a thumbnail grid and lets the user open one, share it,
 * or set it as wallpaper. onCreate sizes square thumbnails from the display and attaches
 * PhotoGridAdapter, whose view holders pass taps to onPhotoSelected and build a context menu whose
 * group id picks the action and whose item id carries the adapter position. The wallpaper action
 * checks storage permission, then either copies the asset into the public Pictures folder and
 * offers a "set as" chooser through a MediaStore uri, or streams the asset straight to
 * WallpaperManager. wallpaperSetPending is shared with WallpaperChangeReceiver, which is
 * registered in onCreate and unregistered in onDestroy, so a success toast appears only after a
 * direct set started here.
 */
package com.syverex.BonDimanche;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery139136 extends AndromoActivity implements PhotoClickListener {
    /**
     * Static so the static nested adapter and view holder can read them; wallpaperEnabled is fixed
     * once when the class loads.
     */
    private static boolean wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();
    private static boolean shareEnabled = true;

    /**
     * One checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    protected RecyclerView.LayoutManager layoutManager;
    protected RecyclerView recyclerView;

    PhotoGridAdapter photoAdapter;

    /**
     * -1 means not yet resolved; onCreate fills it from the theme.
     */
    int customWindowColor = -1;
    private int selectedPosition = -1;

    /**
     * Set true just before a direct WallpaperManager write and cleared on IOException or when
     * WallpaperChangeReceiver reports the change.
     */
    private boolean wallpaperSetPending = false;

    /**
     * The same instance is registered in onCreate and unregistered in onDestroy.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();

    /**
     * thumbnailSize and columnCount are computed in onCreate from the display; layoutType 1
     * selects the grid, and 0 or any other value selects a vertical list.
     */
    private int thumbnailSize = 0;
    private int columnCount = 0;
    private int layoutType =  1;

    private Uri saveImageToPictures(int position, boolean isWallpaper) {
        String photoPath = getPhotoPath(position);
        if (photoPath == "")
            return null;

        Uri photoUri = Uri.parse(photoPath);
        if (photoUri == null)
            return null;

        String fileUrl;
        Uri fileUri = null;
        File imageFile = null;
        String filename = photoUri.getLastPathSegment();
        // The suffix keeps the dot, so "sunset.png" gives ".png".
        String fileSuffix = filename.substring(filename.lastIndexOf("."));
        if (isWallpaper) {
            if (filename == null || "".equals(filename)) {
                filename = "wallpaper";
                fileSuffix = ".jpg";
            } else {
                fileSuffix = filename.substring(filename.lastIndexOf("."));
                filename = "wallpaper";
            }
        } else {
            // Hope we don't get here....
            if (filename == null || "".equals(filename)) {
                filename = "image";
                fileSuffix = ".jpg";
            }
        }

        // Both branches resolve to a "Bon Dimanche" folder inside the shared Pictures directory;
        // the older API only offers the storage root, so the path is built by hand there.
        File externalStorage;
        //noinspection deprecation
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO)
            externalStorage = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Bon Dimanche");
        else
            externalStorage = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Bon Dimanche");
        // Creates the folder and any missing parents before a free name is probed inside it.
        if (!externalStorage.exists())
            externalStorage.mkdirs();

        fileUrl = externalStorage.getAbsolutePath();
        if (fileUrl != null)
            fileUrl = uniqueFileUrl(fileUrl, filename, fileSuffix);
        if (fileUrl != null) {
            fileUri = Uri.parse(fileUrl);
            if (fileUri != null) {
                imageFile = new File(fileUri.getPath());
            }
        }

        if (imageFile != null) {
            try {
                // openFd takes a path relative to the assets root and only opens assets stored
                // uncompressed in the package; otherwise it throws FileNotFoundException, which
                // the catch below handles.
                AssetFileDescriptor afd = getResources().getAssets().openFd(photoPath);
                copyAssetToFile(afd, imageFile);
                // Scanning adds the copy to the media index, which is what getMediaStoreUri
                // queries next.
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
                this.sendBroadcast(mediaScanIntent);
            } catch (IOException e) {
                // Failures are only logged; fileUri is returned either way.
                e.printStackTrace();
            }
        }

        return fileUri;
    }

    /**
     * Looks up the image row whose DATA column equals the file's absolute path and returns the
     * content uri with its _ID appended, e.g. id 42 gives .../images/media/42. If no row matches
     * but the file exists, it inserts a row holding only the path and returns the new uri;
     * otherwise it returns null.
     */
    private static Uri getMediaStoreUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver()
                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID },
                        MediaStore.Images.Media.DATA + "=? ",
                        new String[] { filePath }, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            // The cursor is closed on the found path here and on the not-found path below, before
            // any return.
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    String.valueOf(id));
        }
        if (cursor != null)
            cursor.close();
        if (imageFile.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, filePath);
            return context.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    values);
        } else {
            return null;
        }
    }

    private static String uniqueFileUrl(String folder, String filenameBase, String filenameSuffix) {
        String filename = filenameBase + filenameSuffix;
        File file = new File(folder, filename);
        int counter = 0;
        while (file.exists()) {
            counter++;
            filename = filenameBase + String.valueOf(counter) + filenameSuffix;
            file = new File(folder, filename);
        }
        return "file://" + folder + File.separator + filename;
    }

    /**
     * Copies the asset in 8 KiB chunks until read returns -1. I/O errors are logged and rethrown
     * to the caller, and both streams are closed in finally.
     */
    private static void copyAssetToFile(AssetFileDescriptor afd, File toFile) throws IOException {
        final int BUFFER_SIZE = 8192;
        InputStream inStream = null;
        OutputStream outStream = null;

        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            inStream = new BufferedInputStream(afd.createInputStream());
            outStream = new BufferedOutputStream(new FileOutputStream(toFile));
            int read;
            while ((read = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (inStream != null)
                    inStream.close();
                if (outStream != null)
                    outStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Maps an adapter position to an asset path through the photo_files array, so that array must
     * list the same photos in the same order as the index array the adapter shows. An empty entry
     * yields "", which callers treat as no photo.
     */
    private String getPhotoPath(int position) {
        String[] photoFiles = getResources().getStringArray(R.array.Gallery139136_photo_files);
        String photoPath = "";
        if (photoFiles[position] != "") {
            photoPath = "Gallery139136/gallery_0/" + photoFiles[position];
        }
        return photoPath;
    }

    /**
     * On Gingerbread and later, or when WallpaperSupport prefers a chooser, the work goes to
     * launchSetAsChooser; otherwise the asset is written to WallpaperManager directly.
     */
    private void setAsWallpaper(int position) {
        if (!wallpaperEnabled)
            return;

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD || WallpaperSupport.isChooserPreferred()) {
            launchSetAsChooser(position);
        } else {
            String photoPath = getPhotoPath(position);
            if (photoPath != "") {
                try {
                    // Raised before the write so the WALLPAPER_CHANGED broadcast that follows
                    // finds it set and shows the success toast.
                    wallpaperSetPending = true;
                    // try-with-resources closes the asset stream once setStream returns or throws.
                    try (InputStream inputStream = getResources().getAssets().open(photoPath)) {
                        WallpaperManager.getInstance(Gallery139136.this).setStream(inputStream);
                    }

                    getActivityTitleForAnalytics();
                } catch (IOException ioEx) {
                    // Cleared so a later wallpaper change from elsewhere does not produce a
                    // success toast.
                    wallpaperSetPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Saves a copy of the photo, resolves it to a MediaStore content uri and offers
     * ACTION_ATTACH_DATA through a chooser with read and write grants on that uri. It returns
     * quietly when the uri cannot be resolved. If no activity can take the chooser, it opens
     * WallpaperSupport's alternative handler when one exists, else sets the wallpaper directly as
     * setAsWallpaper does.
     */
    private void launchSetAsChooser(int position) {
        if (!wallpaperEnabled)
            return;

        String photoPath = getPhotoPath(position);
        if (photoPath == "")
            return;

        Uri wallpaperUri = saveImageToPictures(position, true);

        Uri storeUri = getMediaStoreUri(this, new File(wallpaperUri.getPath()));
        if (storeUri == null)
            return;

        // ACTION_ATTACH_DATA is the platform's "use as" action; the "mimeType" extra repeats the
        // type for receivers that read it from extras.
        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
        intent.setDataAndType(storeUri, "image/*");
        intent.putExtra("mimeType", "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        String title = getString(R.string.set_as_chooser_title);
        Intent chooser = Intent.createChooser(intent, title);
        // NEW_TASK lets the chooser start as its own task.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        getActivityTitleForAnalytics();

        try {
            startActivity(chooser);
        } catch (ActivityNotFoundException ex) {
            if (WallpaperSupport.hasAlternativeHandler())
                WallpaperSupport.openAlternativeHandler(this);
            else {
                try {
                    if (photoPath != "") {
                        try {
                            // Only this direct path raises the pending flag; the chooser path
                            // leaves it untouched.
                            wallpaperSetPending = true;
                            try (InputStream inputStream = getResources().getAssets().open(photoPath)) {
                                WallpaperManager.getInstance(Gallery139136.this).setStream(inputStream);
                            }

                            getActivityTitleForAnalytics();
                        } catch (IOException ioEx) {
                            wallpaperSetPending = false;
                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (NullPointerException ignored) {
                }
            }
        }
    }

    /**
     * Resolves the detail activity by name at run time, so if that class is absent a tap does
     * nothing. CLEAR_TOP reuses an existing instance above this one, and index_position carries
     * the tapped adapter position.
     */
    @Override
    public final void onPhotoSelected(int position) {
        try {
            Class<?> contentClass = Class.forName("com.syverex.BonDimanche.Gallery139136_Content");
            Intent intent = new Intent(this, contentClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("index_position", position);
            IntentLauncher.launch(this, intent);
        } catch (ClassNotFoundException ignored) {
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Gallery139136_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names from this array are handed to the base class as possible parents.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(Gallery139136.this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The item id is the adapter position stored by onCreateContextMenu and the group id selects
     * the action: 1 wallpaper, 3 share.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // getAdapterPosition returns NO_POSITION when the holder is not bound, so such items go to the
        // default handling.
        if (position == RecyclerView.NO_POSITION)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            case 1: {
                if (wallpaperEnabled) {
                    String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

                    // Request code 2 is matched in onRequestPermissionsResult, and the position is
                    // kept because the grant arrives in a later callback.
                    permissionRequestCode = 2;
                    pendingPosition = position;

                    if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                        // When the system advises a rationale, a dialog shows first and only its
                        // OK button requests the permission; Cancel does nothing.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                            String title = getString(R.string.file_save_permission_request);
                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        ActivityCompat.requestPermissions
                                                (Gallery139136.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                    }
                                }
                            };
                            new android.support.v7.app.AlertDialog.Builder(this)
                                    .setTitle(title)
                                    .setPositiveButton(android.R.string.ok, listener)
                                    .setNegativeButton(android.R.string.cancel, listener)
                                    .create()
                                    .show();
                        } else {
                            ActivityCompat.requestPermissions(this, new String[]{permission}, permissionRequestCode);
                        }
                    } else {
                        // Permission already held, so the wallpaper is set at once.
                        setAsWallpaper(pendingPosition);
                    }
                }
            }
            // Group 2 has no action of its own; group 1 also reaches the break below through this
            // case.
            case 2: {
            }
            break;
            // Shares through ACTION_SEND with a content uri built from the app's FileAssetProvider
            // authority and the asset path, declared as image/jpeg whatever the file's extension.
            // No chooser opens when the position has no path.
            case 3: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (shareEnabled) {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("image/jpeg");

                        String photoPath = getPhotoPath(position);
                        if (photoPath != "") {
                            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.syverex.BonDimanche.provider.FileAssetProvider/" + photoPath));
                            String title = getString(R.string.share_using);
                            intent = Intent.createChooser(shareIntent, title);
                        }
                    }
                    if (intent != null)
                        startActivity(intent);
                }
            }
            break;
            default: {
                return super.onContextItemSelected(item);
            }
        }
        // True tells the framework the item was handled here.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered for the whole activity lifetime and paired with the unregister in onDestroy.
        this.registerReceiver(wallpaperReceiver, filter);

        if (customWindowColor == -1) {
            customWindowColor = ThemeHelper.getWindowColor(this);
        }

        setToolbarTitle(R.string.Gallery139136_activity_title);

        recyclerView = findViewById(R.id.recycler);
        if (recyclerView != null) {
            Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            // Aims for three thumbnails across the shorter side, then rounds the column count up
            // and shrinks the size so columns fill the width. For 1000x1900: min(333, 633) = 333,
            // 1000/333 = 3 but 1000/333.0 is about 3.003, so 4 columns of 1000/4 = 250 pixels. For
            // 1080x1920: 360, exactly 3 columns of 360.
            thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);

            columnCount = display.getWidth() / thumbnailSize;
            if (columnCount < display.getWidth() / (double)thumbnailSize)
                columnCount += 1;

            thumbnailSize = display.getWidth() / columnCount;

            recyclerView.setHasFixedSize(true);

            switch (this.layoutType) {
                case 1:
                    // layoutType is 1 here, so the grid uses the computed column count.
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;
                case 0:
                default:
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }
            recyclerView.setLayoutManager(layoutManager);

            // The adapter gets the final thumbnail size, so onCreateViewHolder makes every cell
            // that square.
            photoAdapter = new PhotoGridAdapter(this, this.thumbnailSize, this);

            RecyclerView.ItemDecoration itemDecoration;
            switch (this.layoutType) {
                case 1:
                    // Spacing is added only in grid mode.
                    itemDecoration = new GridSpacingDecoration(this, 4.0F);
                    recyclerView.addItemDecoration(itemDecoration);
                    break;
                case 0:
                default:
                    break;
            }

            recyclerView.setAdapter(photoAdapter);
        }

        // The ad is loaded into the same container both here and in onDelayedAdLoad.
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(Gallery139136.this, adLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(Gallery139136.this, adLayout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in onCreate.
        this.unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Set in onContextItemSelected before a permission request and read back when the result
     * arrives.
     */
    int permissionRequestCode;
    private int pendingPosition;

    /**
     * Only one permission is requested under code 2, so only the first result is checked; an empty
     * array means the request was cancelled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsWallpaper(pendingPosition);
                }
                return;
            }
        }
        // Other permissions
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }

    /**
     * Reads the photo index array once in the constructor and shows one square thumbnail per
     * entry, loading each through ImageCacheManager.
     */
    public static final class PhotoGridAdapter extends RecyclerView.Adapter {
        public PhotoGridAdapter(Context context, int size, PhotoClickListener photoClickListener) {
            this.inflater = LayoutInflater.from(context);

            this.imageCache = ImageCacheManager.getInstance(context);

            this.resources = context.getResources();
            // photoFilesResId is a field initializer, so it is assigned before this constructor
            // body runs.
            this.photoFiles = this.resources.getStringArray(this.photoFilesResId);

            this.thumbnailSize = size;
            this.clickListener = photoClickListener;
        }

        /**
         * Forwards taps to the click listener and adds a context menu only when wallpaper or share
         * is enabled; the thumbnail is forced to a size-by-size square.
         */
        public static final class ThumbnailViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
            ImageView thumbnail = null;
            private PhotoClickListener clickListener = null;

            public ThumbnailViewHolder(View view, int size, PhotoClickListener photoClickListener) {
                super(view);

                clickListener = photoClickListener;

                view.setOnClickListener(this);
                if (wallpaperEnabled || shareEnabled)
                    view.setOnCreateContextMenuListener(this);
                
                thumbnail = view.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(size, size));
                }
            }

            @Override
            public final void onClick(View v) {
                if (clickListener != null) {
                    int position = getAdapterPosition();
                    clickListener.onPhotoSelected(position);
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Each item's id is the adapter position and its group is 1 for wallpaper or 3 for
                // share, which onContextItemSelected decodes.
                int position = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperEnabled)
                    menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                if (shareEnabled)
                    menu.add(3, position, 0, R.string.photo_context_menu_share);
            }
        }

        private PhotoClickListener clickListener = null;
        private ImageCacheManager imageCache = null;
        private final LayoutInflater inflater;
        Resources resources;

        int photoFilesResId = R.array.Gallery139136_photo_index_files;
        String[] photoFiles;
        private int thumbnailSize;

        @Override
        public final int getItemCount() {
            return photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ThumbnailViewHolder viewHolder = (ThumbnailViewHolder)holder;
            if (viewHolder == null)
                return;

            if (viewHolder.thumbnail == null)
                return;

            // The same folder prefix as getPhotoPath, but the file name comes from the index
            // array.
            String resourcePath = "Gallery139136/gallery_0/" + photoFiles[position];

            ImageLoadTask task = new ImageLoadTask(viewHolder.thumbnail, resourcePath);
            // The tag holds the path while the image may still be loading and is cleared once a
            // cached drawable is shown directly.
            viewHolder.thumbnail.setTag(resourcePath);

            // A non-null result is shown at once; otherwise the view is left to the task passed
            // in.
            BitmapDrawable drawable = imageCache.getDrawable(resourcePath, task);
            if (drawable != null) {
                viewHolder.thumbnail.setImageDrawable(drawable);
                viewHolder.thumbnail.setTag(null);
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the view itself.
            View view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.index_grid_entry, parent, false);

            return new ThumbnailViewHolder(view, thumbnailSize, this.clickListener);
        }
    }

    /**
     * An inner class so it can read and clear the activity's pending flag; it sees every wallpaper
     * change but toasts only when a direct set started here is pending.
     */
    final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperSetPending = false;
            }
        }
    }
}
