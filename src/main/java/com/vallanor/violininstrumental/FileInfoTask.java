package com.vallanor.violininstrumental;

/**
 * SKELETON: signatures agreed for the first build; bodies to be written.
 */
class FileInfoTask extends TrackInfoTask<String, String[]> {
    FileInfoTask(TrackInfoListener listener) {
    }

    @Override
    protected String[] doInBackground(String... uris) { throw new UnsupportedOperationException("TODO"); }
}
