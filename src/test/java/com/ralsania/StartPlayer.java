/*
 * Runs the app as a JUnit method under native graphics mode, so the decor view can be drawn into a
 * real bitmap and its visible text printed.
 */
package com.ralsania;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start here (not a test): launches AudioplayerActivity with the real manifest and
 * resources, does the device's part (Device), taps the first track, then prints the text that
 * the screen shows and writes target/player-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartPlayer {
    @Test
    public void start() throws Exception {
        Device device = new Device();
        // AudioCacheService is bound before the activity is built and set up.
        device.bind(AudioCacheService.class);
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        // The list must be settled before the click, otherwise getChildAt(0) can return null and
        // the click throws.
        device.settle();
        android.support.v7.widget.RecyclerView tracks = activity.findViewById(R.id.tracks);
        tracks.getChildAt(0).performClick();
        device.play(500);

        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getTitle() + " ==");
        print(root);
        // The bitmap takes the laid-out size of the decor view; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/player-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/player-screen.png");
    }

    /**
     * Walks the tree depth-first, printing each shown TextView with non-empty text and descending
     * only into view groups.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
