/*
 * Runs one Robolectric test that boots the real application and writes what its launcher activity
 * draws to a PNG, then prints the file's absolute path. It asserts nothing, so a failure shows
 * only as an exception during setup, drawing or writing.
 */
package comm.smrtscreen.onoff;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, its host here: `mvn -B test -Dtest=StartApp`. It does the
 * host's part (the lifecycle-process provider), starts MainActivity from the launcher intent and
 * renders the main screen to target/screenshots/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // It must run before the activity is built, or the process lifecycle would not see that
        // activity start.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        // The class is resolved from the launcher intent, so the test follows whichever activity
        // the manifest marks as launcher.
        Activity main = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        // Runs work posted to the main looper during startup before drawing.
        ShadowLooper.idleMainLooper();

        View root = main.getWindow().getDecorView();
        // The decor view has its size after setup's layout pass; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // The path is relative to the working directory, and mkdirs creates the folder when it is
        // missing.
        File png = new File("target/screenshots/main.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(png.getAbsolutePath());
    }
}
