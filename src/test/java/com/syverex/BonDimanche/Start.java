/*
 * Test helpers, plus a runnable test, that boot the app under Robolectric as the system would.
 * launch finds the manifest's launcher and drives it until it is visible. idleUntil pumps the main
 * looper while background image loads finish, and shownThumbnails counts thumbnails that have a
 * drawable. The start test combines them: it waits for the thumbnails, then draws the window into
 * a PNG and prints the title and count.
 */
package com.syverex.BonDimanche;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as Android does, with Robolectric as the host: the launcher activity from the
 * manifest, laid out, saved as target/screen.png. README: mvn -B -ntp test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /** Resolves MAIN/LAUNCHER through the PackageManager and starts that activity, visible. */
    static Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // The first match is taken; with no launcher activity, get(0) throws
        // IndexOutOfBoundsException.
        ResolveInfo launcher = context.getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(context, launcher.activityInfo.name);
        // The manifest's class name is loaded as a class so that Robolectric can build that
        // activity type.
        Class<? extends Activity> activityClass =
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible, so the views are laid out
        // when this returns.
        return Robolectric.buildActivity(activityClass, main).setup().get();
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of idling plus a 10 ms sleep make the five seconds; the sleep gives pool
        // threads time to finish decoding before their results are posted.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The final check tells whether the condition held or time ran out; GalleryTest asserts
        // it, start ignores it.
        return condition.getAsBoolean();
    }

    static int shownThumbnails(Activity activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        int shown = 0;
        for (int i = 0; i < recycler.getChildCount(); i++) {
            ImageView thumbnail = recycler.getChildAt(i).findViewById(R.id.thumbnail);
            // A thumbnail counts as shown once its ImageView has any drawable.
            if (thumbnail.getDrawable() != null)
                shown++;
        }
        return shown;
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // The result is not checked, so the screenshot is still written if loading times out.
        idleUntil(() -> shownThumbnails(activity) == recycler.getAdapter().getItemCount());

        View decor = activity.getWindow().getDecorView();
        // Drawing the decor view captures the toolbar and the grid together, with real pixels in
        // native graphics mode.
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        // FileOutputStream does not create directories, so target must already exist.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        System.out.println("thumbnails shown: " + shownThumbnails(activity));
    }
}
