package com.vallanor.violininstrumental;

import android.app.IntentService;
import android.content.Intent;

/**
 * SKELETON: signatures agreed for the first build; bodies to be written.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        throw new UnsupportedOperationException("TODO");
    }
}
