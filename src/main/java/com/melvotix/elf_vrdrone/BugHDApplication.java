/*
 * Initializes the FIR SDK once per process, when the application object is created.
 */
package com.melvotix.elf_vrdrone;

import android.app.Application;

import im.fir.sdk.FIR;

public class BugHDApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		FIR.init(this);
	}

}
