/*
 * Starts the intent and then overrides the pending transition with the zoomin and zoomout
 * animations; the override has to follow startActivity to apply to it.
 */
package com.melvotix.utils;

import android.app.Activity;
import android.content.Intent;

import com.melvotix.elf_vrdrone.R;

/**
 * Starts an activity with the zoom transition.
 */
public class ActivitySplitAnimationUtil {
	public static void startActivity(Activity activity, Intent intent) {
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
	}
}
