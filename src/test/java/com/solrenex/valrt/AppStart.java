/*
 * Chains screens by polling the front activity for its next started intent and building that
 * activity with the intent, until no start comes within about ten real seconds. It then prints
 * every visible non-empty text in the decor view's tree and renders that view into an ARGB bitmap
 * saved as a PNG.
 */
package com.solrenex.valrt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrenex.valrt.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app in Robolectric as a phone does on a fresh install: the Application class and the
 * launcher activity from the manifest. It lets the splash run, follows the screens that it starts,
 * prints the activity in front and the texts it shows, and writes a PNG picture of that screen.
 * Run it with the README's start command; the picture goes to -Dvalrt.png (default
 * target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The phone has Bluetooth LE, as the manifest requires.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Activity front = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next;
        while (true) {
            // The splash fills its bar on a thread of its own: wait for it in real time.
            next = null;
            // There are up to 100 rounds, each with a 100 ms real sleep and 1 s of looper time:
            // about 10 s of real time and 100 s of simulated time per screen.
            for (int i = 0; i < 100 && next == null; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                next = shadowOf(front).getNextStartedActivity();
            }
            // Stops on no start at all, or on an implicit intent with no component, because only a
            // named class can be built here.
            if (next == null || next.getComponent() == null) {
                break;
            }
            // Built with the intent that was started, so the new screen sees its extras.
            front = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
        }
        System.out.println("Activity in front: " + front.getClass().getName());
        View root = front.getWindow().getDecorView();
        printTexts(root);
        // The bitmap takes the decor view's size after setup laid it out; NATIVE graphics mode
        // makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String png = System.getProperty("valrt.png", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png);
    }

    private static void printTexts(View view) {
        // A hidden view is skipped along with all its children, so only what is actually shown is
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
