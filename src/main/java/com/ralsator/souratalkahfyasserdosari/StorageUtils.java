/*
 * Reports true only when external storage is mounted read-write; a read-only mount reports a
 * different state.
 */
package com.ralsator.souratalkahfyasserdosari;

import android.os.Environment;

public final class StorageUtils {
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
