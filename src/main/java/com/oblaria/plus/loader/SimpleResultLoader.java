/*
 * Caches the last result of an AsyncTaskLoader. Each start hands back the cached result at once
 * and forces a background load only when nothing is cached or the content has changed.
 */
package com.oblaria.plus.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Base of the loaders: loads in the background when started, then keeps its result and hands it
 * back on later starts until the content changes or the loader is reset.
 */
public abstract class SimpleResultLoader<T> extends AsyncTaskLoader<T> {

	private T result;

	public SimpleResultLoader(Context context) {
		super(context);
	}

	@Override
	protected void onStartLoading() {
		if (result != null) {
			deliverResult(result);
		}
		// Taking the content-changed flag also clears it, so a single change causes a single
		// reload.
		if (takeContentChanged() || result == null) {
			forceLoad();
		}
	}

	@Override
	public void deliverResult(T data) {
		// The result is cached even while the loader is stopped, so the next onStartLoading can
		// deliver it.
		result = data;
		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	protected void onReset() {
		result = null;
	}

}
