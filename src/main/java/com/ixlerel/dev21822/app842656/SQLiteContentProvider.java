/*
 * Abstract ContentProvider base that keeps a private transaction flag separately for each thread.
 */
package com.ixlerel.dev21822.app842656;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
	// per-thread transaction flag
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
