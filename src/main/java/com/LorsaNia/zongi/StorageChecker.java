/*
 * Reports whether external storage is mounted with read and write access.
 */
package com.LorsaNia.zongi;

import android.os.Environment;

public class StorageChecker {

    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
