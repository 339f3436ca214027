package com.vallanor.violininstrumental;

import android.app.IntentService;
import android.content.Intent;

/**
 * SKELETON: signatures agreed for the first build; bodies to be written.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        throw new UnsupportedOperationException("TODO");
    }
}
