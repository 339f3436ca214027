package com.vallanor.violininstrumental;

import android.content.res.AssetFileDescriptor;

/**
 * SKELETON: signatures agreed for the first build; bodies to be written.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    AssetInfoTask(TrackInfoListener listener) {
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) { throw new UnsupportedOperationException("TODO"); }
}
