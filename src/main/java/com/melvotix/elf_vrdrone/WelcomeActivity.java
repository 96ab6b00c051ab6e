package com.melvotix.elf_vrdrone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

/**
 * Launcher: shows the welcome picture, then the intro on the first launch and the main screen
 * after that.
 */
public class WelcomeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				boolean first = ApplicationSettings.getSharedApplicationSettings(getApplicationContext()).isFirst();
				startActivity(new Intent(WelcomeActivity.this, first ? GuidePageActivity.class : MainActivity.class));
				finish();
			}
		}, 2000);
	}
}
