/*
 * Drives SetRingtoneService through an Intent, as the screen does, and checks under Robolectric
 * that the chosen track becomes the system default sound of the requested type. A failing source
 * must leave that default as it was. Before each test, listen registers a local receiver that
 * records the last dotted segment of every success or error action into results, so each test ends
 * by comparing the whole sequence of outcomes. setSound starts the service, lets AndroidHost.run
 * finish the queued work, then reads back the default uri for that type; read copies a stream into
 * bytes for content checks.
 */
package com.vallanor.violininstrumental;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private Context context;
    /**
     * One entry per received broadcast, in arrival order; a failing call adds "ERROR" while the
     * default stays put, so the list is the only place a failure shows.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void listen() {
        AndroidHost.run();
        this.context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET_BROADCAST);
        filter.addAction(SetRingtoneService.ERROR_BROADCAST);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Keeps the text after the last '.', so an action ending in ".RINGTONE_SET" is
                // stored as "RINGTONE_SET", the form the assertions use.
                results.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    /** Starts the service as the activity does and returns the default sound of that type. */
    private Uri setSound(String uri, AudioItem.Type kind, int type) {
        Intent intent = new Intent(this.context, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.AUDIO_ITEM_EXTRA, new AudioItem(uri, "Sound", "", kind));
        // An empty folder extra is what the screen passes for a playlist saved with an empty
        // folder, as ScreenTest's assertSetAs checks.
        intent.putExtra(SetRingtoneService.AUDIO_FOLDER_EXTRA, "");
        intent.putExtra(SetRingtoneService.RINGTONE_TYPE_EXTRA, type);
        this.context.startService(intent);
        // Without this run the service's work and its broadcast would not have happened yet, and
        // the default read below would still be the old one.
        AndroidHost.run();
        // Read whatever the outcome, so a caller can compare it with the value from before the
        // call to see that a failure changed nothing.
        return RingtoneManager.getActualDefaultRingtoneUri(this.context, type);
    }

    private static byte[] read(InputStream in) throws IOException {
        // The resource block closes the caller's stream even when the copy throws.
        try (InputStream s = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            s.transferTo(out);
            return out.toByteArray();
        }
    }

    @Test
    public void setsPackagedTrackAsEachDefaultSound() throws IOException {
        byte[] audio = read(this.context.getAssets().open("violin_d.wav"));
        // Indexed by type minus one: type 1 gives "Ringtones", 2 gives "Notifications", 4 gives
        // index 3 "Alarms"; index 2 stays null because type 3 is never asked for.
        String[] folders = {"Ringtones", "Notifications", null, "Alarms"};
        // RingtoneManager's ringtone, notification and alarm types, each run through the same
        // checks.
        for (int type : new int[] {1, 2, 4}) {
            Uri uri = setSound("violin_d.wav", AudioItem.Type.ASSET, type);
            assertArrayEquals(audio, read(this.context.getContentResolver().openInputStream(uri)));
            // The _data column gives the path of the stored copy, which must sit in the folder for
            // that type.
            try (Cursor c = this.context.getContentResolver().query(uri, new String[] {"_data"}, null, null, null)) {
                c.moveToFirst();
                assertTrue(c.getString(0), c.getString(0).contains("/" + folders[type - 1] + "/violin_d"));
            }
        }
        Uri before = RingtoneManager.getActualDefaultRingtoneUri(this.context, 1);
        // An asset that cannot be opened leaves the ringtone default unchanged and is reported as
        // one ERROR broadcast.
        assertEquals(before, setSound("missing.wav", AudioItem.Type.ASSET, 1));
        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET", "ERROR"), this.results);
    }

    /** Other items are read from their uri: over http, or as a file path; a failing download is an error. */
    @Test
    public void copiesRemoteAndFileTracks() throws IOException {
        byte[] audio = {1, 2, 3, 4};
        // Port 0 lets the system choose a free port, which is read back below to build the uri.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.mp3", exchange -> {
            // The length header matches the four-byte body, so the copy can be compared byte for
            // byte.
            exchange.sendResponseHeaders(200, audio.length);
            exchange.getResponseBody().write(audio);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Uri uri = setSound(base + "/tone.mp3", AudioItem.Type.FILE, 2);
            assertArrayEquals(audio, read(this.context.getContentResolver().openInputStream(uri)));
            // No context is registered for /absent.mp3, so the server answers 404; the
            // notification default must remain the uri set just before.
            assertEquals(uri, setSound(base + "/absent.mp3", AudioItem.Type.FILE, 2));
        } finally {
            // Stopped in finally so the server thread and port are released even when an assertion
            // fails.
            server.stop(0);
        }
        File file = new File(this.context.getFilesDir(), "chime.ogg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Offset 1 and length 2 write only {2, 3}, so the copied content differs from the
            // downloaded one.
            out.write(audio, 1, 2);
        }
        // A plain file path with the FILE kind is copied for the alarm type.
        Uri uri = setSound(file.getPath(), AudioItem.Type.FILE, 4);
        assertArrayEquals(new byte[] {2, 3}, read(this.context.getContentResolver().openInputStream(uri)));
        // The download, the failed download, then the file copy, in call order.
        assertEquals(Arrays.asList("RINGTONE_SET", "ERROR", "RINGTONE_SET"), this.results);
    }
}
