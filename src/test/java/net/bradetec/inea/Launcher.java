/*
 * Finds the launcher activity by resolving a launcher intent rather than naming a class, so it
 * follows whichever activity the manifest marks for the launcher. The main looper is idled for the
 * set number of wall-clock seconds. The decor view is then drawn into a bitmap at the configured
 * 360x640 dp, xhdpi size and saved as a PNG, by default target/screenshot.png.
 */
package net.bradetec.inea;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app on its host here, Robolectric, as a device would: not a test, and not run by the
 * test command. It grants what the manifest asks for, as an install does, points the API at the
 * address in -Dinea.api when given, starts the launcher activity, runs the main looper for
 * -Dinea.seconds (15) and writes a screenshot of the window.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    @Test
    public void start() throws Exception {
        // Permissions are granted before the activity is built, so they are already held when it
        // first runs.
        AppRunner.grantManifestPermissions();
        String api = System.getProperty("inea.api");
        // Without -Dinea.api, SpeedTestApi keeps whatever URLs it already has.
        if (api != null) AppRunner.pointApiAt(api);

        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first match; if no activity answers the launcher intent, get(0) throws.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        Class<? extends Activity> main = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();

        // Integer.getInteger falls back to 15 when the property is missing or is not a number.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("inea.seconds", 15);
        // The loop runs on wall-clock time, idling the main looper every 50 ms so that whatever
        // has been posted to it by then gets run.
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        View window = activity.getWindow().getDecorView();
        // NATIVE graphics mode makes drawing produce real pixels. The bitmap takes the decor
        // view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // -Dinea.screenshot overrides the output path. Its parent directory must already exist, or
        // FileOutputStream throws.
        File png = new File(System.getProperty("inea.screenshot", "target/screenshot.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }
}
