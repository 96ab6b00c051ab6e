/*
 * Stand-in for the FragmentTransactionExtended library (not served by any registry): commit
 * replaces the container with the second fragment; no transition animation is played.
 */
package com.desarrollodroide.libraryfragmenttransactionextended;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;

public class FragmentTransactionExtended {
	private final FragmentTransaction transaction;
	private final Fragment second;
	private final int containerId;

	public FragmentTransactionExtended(Context context, FragmentTransaction transaction, Fragment first,
			Fragment second, int containerId) {
		this.transaction = transaction;
		this.second = second;
		this.containerId = containerId;
	}

	public void addTransition(int transition) {
	}

	public void commit() {
		transaction.replace(containerId, second);
		transaction.commit();
	}
}
