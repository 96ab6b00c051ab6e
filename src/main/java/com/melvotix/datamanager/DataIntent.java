/*
 * An Intent that, when built with a Context and class, also keeps that Context for getContext; the
 * other constructors leave it null.
 */
package com.melvotix.datamanager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class DataIntent extends Intent {

	/**
	 * Set only by the two constructors that take a Context.
	 */
	private Context context;
	
	public DataIntent() {
		super();
	}

	public DataIntent(Intent o) {
		super(o);
	}

	public DataIntent(String action) {
		super(action);
	}

	public DataIntent(String action, Uri uri) {
		super(action, uri);
	}

	public DataIntent(Context packageContext, Class<?> cls) {
		super(packageContext, cls);
		context = packageContext;
	}

	public DataIntent(String action, Uri uri, Context packageContext,
			Class<?> cls) {
		super(action, uri, packageContext, cls);
		context = packageContext;
	}

	public Context getContext() {
		return context;
	}
}
