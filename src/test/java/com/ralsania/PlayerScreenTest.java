package com.ralsania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    private final Device device = new Device();

    private AudioplayerActivity start() {
        device.bind(AudioCacheService.class);
        ActivityController<AudioplayerActivity> controller = Robolectric.buildActivity(AudioplayerActivity.class).setup();
        device.settle();
        return controller.get();
    }

    @Test
    public void firstStartExpandsTheBundledTracksAndSavesThem() {
        AudioplayerActivity activity = start();
        RecyclerView tracks = activity.findViewById(R.id.tracks);
        assertEquals(3, tracks.getAdapter().getItemCount());
        assertTrue(tracks.getLayoutManager() instanceof ColumnGridLayoutManager);
        assertTrue(activity.getFileStreamPath(AudioplayerActivity.PLAYLIST_FILENAME).exists());
        assertEquals("First Light", ((TextView) tracks.getChildAt(0)).getText().toString());
    }
}
