package com.ralsania;

import android.app.Application;

import java.io.File;

/**
 * Hands the application context on at the program's start, before any activity or service runs.
 */
public final class AudioplayerApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtil.context = getApplicationContext();
        AudioCacheMap.directory = new File(getFilesDir(), "audio");
    }
}
