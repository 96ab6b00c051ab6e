/*
 * Holds the app's flight, display and update preferences as one process-wide instance backed by
 * the private SharedPreferences file named prefs. The constructor seeds defaults on first use,
 * detected by a missing name key, then reads every value into fields. Getters return those cached
 * fields, and most setters update the field and commit its key at once. Fields are read from
 * storage only when the instance is built, so calling deleteSharedApplicationSettings and then
 * getSharedApplicationSettings reloads them. isFirst uses the stored version string to detect a
 * first launch.
 */
package com.melvotix.elf_vrdrone;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.melvotix.utils.Utils;

public class ApplicationSettings {

	private int rollOffset;
	private int pitchOffset;
	private int yawOffset;

	private int sharpness;
	private int rollPitchScale;
	private int yawScale;

	private boolean selfieMode;
	private boolean twoScreensMode;
	private boolean throttleIsRight;
	private boolean compassMode;
	private boolean videoMode;
	private boolean throttleReturnToCenter;
	private boolean newVersionApkFileDownloaded;

	private String ACCOUNT_PREFS_NAME = "prefs";
	private SharedPreferences prefs;
	/**
	 * Always the application context, which setCurrentVersion uses to look up the installed
	 * version.
	 */
	private Context context;
	/**
	 * 0.0 doubles as the first-launch marker checked in isFirst.
	 */
	private String version = "0.0";

	private ApplicationSettings(Context context) {

		this.context = context;

		prefs = context
				.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		// The name key is written only in the default block below, so its absence means the
		// preferences have never been seeded.
		String name = prefs.getString("name", null);
		if (name == null) {
			// first launch: write default values
			Editor editor = prefs.edit();
			editor.putString("name", "elf-vrdrone");
			editor.putString("version", "0.0");

			editor.putInt("rollOffset", 0);
			editor.putInt("pitchOffset", 0);
			editor.putInt("yawOffset", 0);

			editor.putInt("sharpness", 1);
			editor.putInt("rollPitchScale", 50);
			editor.putInt("yawScale", 50);

			editor.putBoolean("selfieMode", false);
			editor.putBoolean("twoScreensMode", true);
			editor.putBoolean("throttleIsRight", true);
			editor.putBoolean("compassMode", false);
			editor.putBoolean("videoMode", false);
			editor.putBoolean("newVersionApkFileDownloaded", false);
			editor.putBoolean("throttleReturnToCenter", false);

			// Commits the defaults before the reads below run.
			editor.commit();
		}

		// Every field is filled from storage from here on, whether or not defaults were just
		// written.
		rollOffset = prefs.getInt("rollOffset", 0);
		pitchOffset = prefs.getInt("pitchOffset", 0);
		yawOffset = prefs.getInt("yawOffset", 0);

		sharpness = prefs.getInt("sharpness", 1);
		rollPitchScale = prefs.getInt("rollPitchScale", 50);
		yawScale = prefs.getInt("yawScale", 50);

		selfieMode = prefs.getBoolean("selfieMode", false);
		twoScreensMode = prefs.getBoolean("twoScreensMode", false);
		throttleIsRight = prefs.getBoolean("throttleIsRight", true);
		compassMode = prefs.getBoolean("compassMode", false);
		videoMode = prefs.getBoolean("videoMode", false);
		throttleReturnToCenter = prefs.getBoolean("throttleReturnToCenter",
				false);
		newVersionApkFileDownloaded = prefs.getBoolean(
				"newVersionApkFileDownloaded", false);

		version = prefs.getString("version", "0.0");
	}

	private static ApplicationSettings instance = null;

	/**
	 * Lazily creates the single instance from the application context, so it never holds an
	 * activity. Later calls ignore their context argument.
	 */
	public static ApplicationSettings getSharedApplicationSettings(
			Context context) {
		if (instance == null) {
			instance = new ApplicationSettings(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * The next getSharedApplicationSettings call rebuilds the instance and rereads every value.
	 * Code that still holds the old reference keeps its old cached fields.
	 */
	public static void deleteSharedApplicationSettings() {
		instance = null;
	}

	public int getRollOffset() {
		return rollOffset;
	}

	public void setRollOffset(int rollOffset) {
		this.rollOffset = rollOffset;
		// Each persisting setter follows this pattern: update the cached field, then commit that
		// single key synchronously on the calling thread.
		Editor editor = prefs.edit();
		editor.putInt("rollOffset", rollOffset);
		editor.commit();
	}

	public int getPitchOffset() {
		return pitchOffset;
	}

	public void setPitchOffset(int pitchOffset) {
		this.pitchOffset = pitchOffset;
		Editor editor = prefs.edit();
		editor.putInt("pitchOffset", pitchOffset);
		editor.commit();
	}

	public int getYawOffset() {
		return yawOffset;
	}

	public void setYawOffset(int yawOffset) {
		this.yawOffset = yawOffset;
		Editor editor = prefs.edit();
		editor.putInt("yawOffset", yawOffset);
		editor.commit();
	}

	public int getSharpness() {
		return sharpness;
	}

	public void setSharpness(int sharpness) {
		this.sharpness = sharpness;
		Editor editor = prefs.edit();
		editor.putInt("sharpness", sharpness);
		editor.commit();
	}

	public int getRollPitchScale() {
		return rollPitchScale;
	}

	public void setRollPitchScale(int rollPitchScale) {
		this.rollPitchScale = rollPitchScale;
		Editor editor = prefs.edit();
		editor.putInt("rollPitchScale", rollPitchScale);
		editor.commit();
	}

	public int getYawScale() {
		return yawScale;
	}

	public void setYawScale(int yawScale) {
		this.yawScale = yawScale;
		Editor editor = prefs.edit();
		editor.putInt("yawScale", yawScale);
		editor.commit();
	}

	public boolean isSelfieMode() {
		return selfieMode;
	}

	public void setIsSelfieMode(boolean isSelfieMode) {
		this.selfieMode = isSelfieMode;
		Editor editor = prefs.edit();
		editor.putBoolean("selfieMode", selfieMode);
		editor.commit();
	}

	public boolean isTwoScreens() {
		return twoScreensMode;
	}

	public void setTwoScreens(boolean twoScreens) {
		this.twoScreensMode = twoScreens;
	}

	public boolean throttleIsRight() {
		return throttleIsRight;
	}

	public void setCompassMode(boolean compassMode) {
		this.compassMode = compassMode;
		Editor editor = prefs.edit();
		editor.putBoolean("compassMode", compassMode);
		editor.commit();
	}

	public boolean isCompassMode() {
		return compassMode;
	}

	public void setVideoMode(boolean videoMode) {
		this.videoMode = videoMode;
	}

	public boolean isVideoMode() {
		return videoMode;
	}

	public void setThrottleReturnToCenter(boolean throttleReturnToCenter) {
		this.throttleReturnToCenter = throttleReturnToCenter;
		Editor editor = prefs.edit();
		editor.putBoolean("throttleReturnToCenter", throttleReturnToCenter);
		editor.commit();
	}

	public boolean isThrottleReturnToCenter() {
		return throttleReturnToCenter;
	}

	public void setNewVersionApkFileDownloaded(boolean newVersionApkFileDownloaded) {
		this.newVersionApkFileDownloaded = newVersionApkFileDownloaded;
		Editor editor = prefs.edit();
		editor.putBoolean("newVersionApkFileDownloaded", newVersionApkFileDownloaded);
		editor.commit();
	}

	public boolean isNewVersionApkFileDownloaded() {
		return newVersionApkFileDownloaded;
	}


	
	public void setThrottleToRight(boolean throttleIsRight) {
		this.throttleIsRight = throttleIsRight;
		Editor editor = prefs.edit();
		editor.putBoolean("throttleIsRight", throttleIsRight);
		editor.commit();
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
		Editor editor = prefs.edit();
		editor.putString("version", version);
		editor.commit();
	}

	public void setCurrentVersion() {

		// Stores the installed app version as reported by Utils.getVersion.
		setVersion(Utils.getVersion(context));
	}

	public boolean isFirst() {
		// True only while the stored version is 0.0, and in that case the current version is
		// stored first. A fresh install therefore gets true once and false on every later call,
		// even after the singleton is rebuilt, unless the reported version is itself 0.0.
		boolean isFirst = this.version.equals("0.0");
		if (isFirst) {
			setCurrentVersion();
		}
		return isFirst;
	}

}
