/*
 * Follows the app's own launch chain one screen at a time. Each pass builds the activity named by
 * the current intent and lets its posted work run. It prints the visible texts, renders the window
 * to a PNG and takes the intent that activity started as the next one. The walk ends when a screen
 * starts nothing or after the fifth screen. The vendor stubs are started first, so requests made
 * during launch reach them.
 */
package com.aldatix.android.manager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.VendorStub;

/**
 * The app's start under its host here, Robolectric: starts the vendor stubs, launches the
 * launcher activity through the manifest's MAIN/LAUNCHER intent, prints each screen and the
 * activity it starts next, and writes a PNG of each screen under target/.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Unlike StubbedApp, the stubs are not reset here, so they keep whatever state they
        // already hold.
        VendorStub.start();
        // Resolves the launcher activity from the manifest. If there is none, the intent is null
        // and the loop never runs.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The cap of five keeps screens that start each other in a cycle from looping forever.
        for (int screen = 1; intent != null && screen <= 5; screen++) {
            // The intent is passed so the activity sees its extras. asSubclass throws
            // ClassCastException if the named class is not an Activity.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                    intent).setup().get();
            // Runs posted work such as dialogs and activity starts before the window is read.
            shadowOf(Looper.getMainLooper()).idle();
            View root = activity.getWindow().getDecorView();
            System.out.println("== " + activity.getClass().getSimpleName());
            print(root);
            // Gives names such as target/screen-1-<SimpleName>.png. The target directory must
            // already exist, or FileOutputStream throws.
            String png = "target/screen-" + screen + "-" + activity.getClass().getSimpleName() + ".png";
            try (FileOutputStream out = new FileOutputStream(png)) {
                draw(root).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   (picture: " + png + ")");
            // getNextStartedActivity removes the recorded intent as it returns it, and null ends
            // the loop.
            intent = shadowOf(activity).getNextStartedActivity();
            System.out.println("-> starts " + (intent == null ? "nothing" : intent.getComponent().getShortClassName()));
        }
    }

    /**
     * Walks the tree depth first. A view that is not VISIBLE is skipped with its whole subtree,
     * since its children cannot be seen either.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Falls back to the hint, so empty input fields still print their prompt, and prints
            // nothing if both are empty.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("   [" + view.getClass().getSimpleName() + "] " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * The window has no layout at this size yet, so it is measured and laid out at exactly 480 by
     * 800 before drawing. The NATIVE graphics mode on the class makes the canvas produce real
     * pixels.
     */
    private static Bitmap draw(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }
}
