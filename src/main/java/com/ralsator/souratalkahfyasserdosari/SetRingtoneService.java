/*
 * Each request runs on the IntentService worker thread. It copies one audio item from the assets,
 * a local file or a URL into the public folder for the requested sound type, registers the copy in
 * the media store and sets it as the default sound of that type. On Android 10 and later the media
 * store creates the file and the bytes are written through its content URI. On earlier versions
 * the file is written directly and then registered by its path. The outcome goes out as a local
 * broadcast: RINGTONE_SET with the new URI, or ERROR with the exception message.
 */
package com.ralsator.souratalkahfyasserdosari;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the ringtones, notifications or alarms folder, registers it with the media
 * store and makes it the default sound of that type.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.example.souratalkahfyasserdosari.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * Asset paths get the folder prepended when one is given; for example, folder "sounds" with
     * url "a.mp3" opens "sounds/a.mp3". try-with-resources closes both streams, so the caller
     * hands over the output stream.
     */
    private void copy(AudioItem item, String folder, OutputStream output) throws IOException {
        try (InputStream in = item.isAsset()
                ? getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.url : item.url)
                : item.isLocalFile() ? new FileInputStream(item.url) : new URL(item.url).openStream();
             OutputStream out = output) {
            byte[] buffer = new byte[16384];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // A null request sends no broadcast.
        if (request == null) return;
        AudioItem item = request.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = request.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Any type other than alarm or notification is stored in the Ringtones folder.
        int type = request.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            String directory = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                    : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The last path segment becomes the file name; for example, "media/track.mp3" gives
            // "track.mp3". With no slash, lastIndexOf returns -1, so the whole url is kept.
            String name = item.url.substring(item.url.lastIndexOf('/') + 1);
            String extension = MimeTypeMap.getFileExtensionFromUrl(name);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Falls back to audio/mpeg when the extension has no known MIME type.
            values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store keeps the file; it is written through the new entry.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // insert returns null when the media store refuses the entry; throwing sends the
                // request down the ERROR path.
                if (uri == null) throw new IOException("The media store refused " + name);
                copy(item, folder, getContentResolver().openOutputStream(uri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                copy(item, folder, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (uri == null) throw new IOException("The media store refused " + file);
            }
            // Changing the default sound needs the system-settings write permission; a
            // SecurityException is a RuntimeException, so it also ends up as ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET");
            result.setData(uri);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = new Intent(PREFIX + "ERROR");
            // String.valueOf turns a null message into the text "null" rather than a null extra.
            result.putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        // A local receiver only matches if its filter also lists CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
