/*
 * Abstract ContentProvider base that keeps a separate Boolean flag for each thread.
 */
package com.ralsator.souratalkahfyasserdosari;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    // per-thread flag
    private final ThreadLocal<Boolean> threadLocalFlag = new ThreadLocal<Boolean>();
}
