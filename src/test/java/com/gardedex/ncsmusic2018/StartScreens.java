/*
 * Opens every launcher activity of the app's manifest through ScreenHarness, one after another,
 * and prints each screen's title, rows and status. It then draws the window's decor view into a
 * bitmap and saves it as a PNG under target/screens. The system property screen limits the run to
 * activities whose class name ends with its value. Native graphics mode makes the drawing produce
 * real pixels.
 */
package com.gardedex.ncsmusic2018;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start (./run start): opens each launcher entry of the manifest as the launcher does, prints what
 * the screen shows and saves a picture of it to target/screens/. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreens {

    @Test
    public void start() throws Exception {
        ScreenHarness device = new ScreenHarness();
        // The empty default matches every activity, since every name ends with the empty string.
        String only = System.getProperty("screen", "");
        File folder = new File("target/screens");
        folder.mkdirs();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(device.app.getPackageName());
        // Queries with the launcher's own MAIN plus LAUNCHER intent, limited to this package, so
        // only entry screens are listed.
        for (ResolveInfo entry : device.app.getPackageManager().queryIntentActivities(launcher, 0)) {
            String name = entry.activityInfo.name;
            if (!name.endsWith(only)) {
                continue;
            }
            // The resolved class must extend Activity, or asSubclass throws.
            Class<? extends Activity> screen = Class.forName(name).asSubclass(Activity.class);
            Activity activity = device.launch(screen);
            System.out.println("== " + screen.getSimpleName() + ": " + activity.getTitle());
            for (String row : ScreenHarness.rows(activity)) {
                System.out.println("   " + row);
            }
            System.out.println("   status: " + ScreenHarness.status(activity));
            View root = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size after launch.
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            File file = new File(folder, screen.getSimpleName() + ".png");
            try (OutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   picture: " + file);
        }
        device.close();
    }
}
