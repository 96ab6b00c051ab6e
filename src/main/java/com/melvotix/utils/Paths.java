/*
 * Creates a folder tree for pictures, videos and a cache under the external storage root, and
 * keeps each folder's path in a static field for other code to read. It then copies a background
 * image and a set of sound files into the cache folder through Utils.copyToFile, but only those
 * not already there. initPaths must run before the fields are read, and it does nothing at all
 * when external storage is not mounted.
 */
package com.melvotix.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Paths {
	/**
	 * These stay null until initPaths runs with storage mounted; each path ends in "/" so callers
	 * can append a file name directly.
	 */
	public static String sdcardPath;
	public static String picturePath;
	public static String videoPath;
	public static String cachePath;

	public static void initPaths(Context context) {
		// When storage is not mounted no folder is created and all four fields keep their previous
		// values, which is null on the first call.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){ //判斷sdcard是否存在
			sdcardPath = Environment.getExternalStorageDirectory() + "/"; //獲取sdcard根目錄
			
			
			// mkdirs also creates missing parents, so the same step builds the whole chain below
			// the storage root.
			final File elffolder = new File(sdcardPath + "elf-vrdrone/"); //在根目錄建立 elf-vrdrone 目錄
			if (elffolder.exists() == false)
				elffolder.mkdirs();
			
			//圖片儲存路徑，用於儲存圖片
			picturePath = sdcardPath + "elf-vrdrone/picture/"; 
			final File pictureFolder = new File(picturePath); //建立 picture 目錄
			if (pictureFolder.exists() == false)
				pictureFolder.mkdirs();
			
			//影片儲存路徑，用於儲存影片
			videoPath = sdcardPath + "elf-vrdrone/video/"; 
			final File videoFolder = new File(videoPath); //建立 video 目錄
			if (videoFolder.exists() == false)
				videoFolder.mkdirs();
			
			//快取路徑，用於儲存背景圖與音效檔
			cachePath = sdcardPath + "elf-vrdrone/cache/"; 
			final File cacheFolder = new File(cachePath); //建立 cache 目錄
			if (cacheFolder.exists() == false)
				cacheFolder.mkdirs();
			
			// An existing file is never overwritten, so the copy runs only when the file is
			// absent; note the source name background_home2.png differs from the target name.
			final File backgroundFile = new File(cachePath + "background_home.png"); //檢查檔案是否存在，否則新增
			if (backgroundFile.exists() == false)
				Utils.copyToFile(context, "background_home2.png", cachePath + "background_home.png", null);
			
			final File cameraClickFile = new File(cachePath + "camera_click.ogg"); //檢查相機拍照聲是否存在，否則新增
			if (cameraClickFile.exists() == false)
				Utils.copyToFile(context, "camera_click.ogg", cachePath + "camera_click.ogg", null);
			
			final File videoClickFile = new File(cachePath + "VideoRecord.ogg"); //檢查攝影拍照聲是否存在，否則新增
			if (videoClickFile.exists() == false)
				Utils.copyToFile(context, "VideoRecord.ogg", cachePath + "VideoRecord.ogg", null);
			
			final File file_armed = new File(cachePath + "armed.wav"); //解鎖聲是否存在，否則新增
			if (file_armed.exists() == false)
				Utils.copyToFile(context, "armed.wav", cachePath + "armed.wav", null);
			
			final File file_disarmed = new File(cachePath + "disarmed.wav"); //上鎖聲是否存在，否則新增
			if (file_disarmed.exists() == false)
				Utils.copyToFile(context, "disarmed.wav", cachePath + "disarmed.wav", null);
			
			final File file_connected = new File(cachePath + "connected.wav"); //連接聲是否存在，否則新增
			if (file_connected.exists() == false)
				Utils.copyToFile(context, "connected.wav", cachePath + "connected.wav", null);
			
			final File file_disconnected = new File(cachePath + "disconnected.wav"); //斷開聲是否存在，否則新增
			if (file_disconnected.exists() == false)
				Utils.copyToFile(context, "disconnected.wav", cachePath + "disconnected.wav", null);
			
			final File file_alarmsound = new File(cachePath + "alarmsound.wav"); //警告聲是否存在，否則新增
			if (file_alarmsound.exists() == false)
				Utils.copyToFile(context, "alarmsound.wav", cachePath + "alarmsound.wav", null);
			
			final File file_beepsound = new File(cachePath + "beepsound.wav"); //嗶聲是否存在，否則新增
			if (file_beepsound.exists() == false)
				Utils.copyToFile(context, "beepsound.wav", cachePath + "beepsound.wav", null);
			
			final File file_error = new File(cachePath + "error.wav"); //錯誤警告聲是否存在，否則新增
			if (file_error.exists() == false)
				Utils.copyToFile(context, "error.wav", cachePath + "error.wav", null);
		}
	}
}
