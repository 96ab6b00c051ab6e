/*
 * Shows the about_us layout; the screen has no other behaviour.
 */
package com.melvotix.elf_vrdrone;

import android.app.Activity;
import android.os.Bundle;

public class AboutUsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_us);
	}
}
