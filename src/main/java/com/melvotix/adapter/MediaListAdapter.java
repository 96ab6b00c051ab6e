/*
 * Lists either the .mp4 videos or the .jpg pictures of one media folder, newest first, and shows
 * them two per row in a list view. The constructor scans the folder once into mediaFiles. getCount
 * halves that count, and getView fills each row's left cell from file index 2*position and its
 * right cell from 2*position+1, tagging each image with its file index. A tap on either image
 * stores the row's container in a static field shared by every instance, then reports the tag to
 * the listener. Video thumbnails are extracted on a worker thread and shown through a Handler.
 */
package com.melvotix.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvotix.camera.Camera;
import com.melvotix.elf_vrdrone.MediaFragment;
import com.melvotix.elf_vrdrone.R;
import com.melvotix.utils.AsyncImageLoader;
import com.melvotix.utils.Paths;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MediaListAdapter extends BaseAdapter {

	private ArrayList<File> mediaFiles = new ArrayList<File>();
	private int type;
	private String mediaPath;
	private Context context;
	private OnSelectedListener selectedListener;
	/**
	 * Set on each image tap and cleared only by setCurrentSelectedContainerNull, so it holds the
	 * last tapped row until a caller resets it.
	 */
	private static ViewContainer currentSelectedContainer = null;
	
	public static interface OnSelectedListener{
		/**
		 * key is the tapped image's tag: a file index into mediaFiles, or -1 for the empty right
		 * cell of an odd-length list.
		 */
		public void onSelectedListener(ViewContainer container, int key);
	}
	
	public MediaListAdapter(Context context, int type) {
		this.context = context;
		this.type = type;
		
		// VIDEO lists .mp4 videos; any other value lists .jpg pictures.
		if(type == MediaFragment.VIDEO) {
			mediaPath = Paths.videoPath;
		} else {
			mediaPath =Paths.picturePath;
		}
		
		File folder = new File(mediaPath);
		if(folder != null){
			File[] fileList = folder.listFiles(new FileFilter() {
				public boolean accept(File file) {
					String tmp = file.getName().toLowerCase();
					if(type == MediaFragment.VIDEO){
						return tmp.endsWith(".mp4");
					} else {
						return tmp.endsWith(".jpg");
					}
				}
			});
			
			// listFiles returns null when the path is not a readable directory, leaving the list
			// empty and the adapter with zero rows.
			if(fileList != null){
				for(File f : fileList){
					mediaFiles.add(f);
				}
			}
			
			// FileComparator orders by descending modification time, so the most recently written
			// file is at index 0.
			Collections.sort(mediaFiles,new FileComparator());
		}
	}
	
	public void setOnSelectedListener(OnSelectedListener selectedListener){
		this.selectedListener = selectedListener;
	}
	
	public static ViewContainer getCurrentSelectedContainer(){
		return currentSelectedContainer;
	}
	
	public static void setCurrentSelectedContainerNull(){
		currentSelectedContainer = null;
	}
	
	public int getCount() {
		// Rows hold two files each, rounding up: 5 files give (5+1)/2 = 3 rows, the last with only
		// a left cell.
		return (mediaFiles != null ? (mediaFiles.size()+1)/2 : 0);
	}

	/**
	 * Unlike getCount, position here is a file index, not a row index; out of range gives null.
	 */
	public File getItem(int position) {
		return (mediaFiles != null && position >= 0 && position < mediaFiles.size()) ?  mediaFiles.get(position) : null;
	}

	/**
	 * Takes a file index; after removal every later file shifts one cell back, so rows re-pair
	 * their left and right cells.
	 */
	public void removeItem(int position) {
		if(mediaFiles != null && (position >=0 && position < mediaFiles.size())){
			mediaFiles.remove(position);
			notifyDataSetChanged();
		}
	}
	
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Rows are recycled through the tag set at inflation, and the click listener is attached only
	 * then, so a listener set later reaches only newly inflated rows.
	 */
	public View getView(int position, View convetView, ViewGroup parent) {
		View itemLayout = null;
		ViewContainer container = null;

		if (convetView == null) {
			LayoutInflater inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			itemLayout = inflater.inflate(
					R.layout.media_list_item, null);
			container = new ViewContainer(itemLayout);
			if(selectedListener != null){
				container.setOnClickListener(new OnItemClickListener(container, selectedListener));
			}
			itemLayout.setTag(container);
		} else {
			itemLayout = convetView;
			container = (ViewContainer) itemLayout.getTag();
		}

		// Selection marks are hidden on every bind so a recycled row never keeps another file's
		// mark.
		container.leftSelectedImageView.setVisibility(View.INVISIBLE);
		container.rightSelectedImageView.setVisibility(View.INVISIBLE);
		
		// For any row below getCount this holds, since 2*position < size follows from position <
		// (size+1)/2.
		if (position * 2 < mediaFiles.size()) {
			String leftFilename = mediaFiles.get(position * 2).getName();
			if(type != MediaFragment.VIDEO){
				int index = leftFilename.toLowerCase().lastIndexOf(".jpg");
				// For any type but VIDEO, the filter only admits names ending in ".jpg" in any case, so
				// the suffix is found.
				leftFilename = leftFilename.substring(0, index);
				container.textViewLeftFilename.setText(leftFilename);
				AsyncImageLoader.setImage(mediaFiles.get(position * 2).getAbsolutePath(), container.leftImageView,null);

			} else {
				// The filter admits only names ending in ".mp4" in any case, so for example
				// "Clip.MP4" yields index 4 and the label "Clip".
				int index = leftFilename.toLowerCase().lastIndexOf(".mp4");
				leftFilename = leftFilename.substring(0, index);
				container.textViewLeftFilename.setText(leftFilename);
				updateVideoThumbnail(position * 2, container.leftImageView);
			}
			
			// add the mark for the file to select later
			container.leftImageView.setTag(position * 2);
		}

		if (position * 2 + 1 < mediaFiles.size()) {
			String rightFilename = mediaFiles.get(position * 2 + 1).getName();
			container.linearLayoutMediaRight.setVisibility(View.VISIBLE);

			if(type != MediaFragment.VIDEO){
				int index = rightFilename.toLowerCase().lastIndexOf(".jpg");
				rightFilename = rightFilename.substring(0, index);
				container.textViewRightFilename.setText(rightFilename);
				AsyncImageLoader.setImage(mediaFiles.get(position * 2 + 1).getAbsolutePath(), container.rightImageView,null);
			} else {
				int index = rightFilename.toLowerCase().lastIndexOf(".mp4");
				rightFilename = rightFilename.substring(0, index);
				container.textViewRightFilename.setText(rightFilename);
				updateVideoThumbnail(position * 2 + 1,container.rightImageView);
			}
			container.rightImageView.setTag(position * 2 + 1);
			
			container.linearLayoutMediaRight.setBackgroundResource(R.drawable.picture_item_text_background);
		} else {
			// Reached only on the last row of an odd-length list; the blank image, background and
			// -1 tag clear whatever a recycled row showed there.
			container.rightImageView.setImageResource(R.drawable.nothing);
			
			container.linearLayoutMediaRight.setBackgroundResource(R.drawable.nothing);
			
			container.textViewRightFilename.setText(" ");
			container.rightImageView.setTag(-1);
		}
		
		return itemLayout;
	}
	
    private static class OnItemClickListener implements View.OnClickListener {
    	private OnSelectedListener selectedListenr;
    	private ViewContainer container;

    	public OnItemClickListener(ViewContainer container,OnSelectedListener selectedListenr){
    		this.container = container;
    		this.selectedListenr = selectedListenr;
    	}

    	public void onClick(View view) {
    		if(this.selectedListenr != null){
    			// Stored before the callback so the listener can read it through
    			// getCurrentSelectedContainer.
    			currentSelectedContainer = container;
    			this.selectedListenr.onSelectedListener(container ,(Integer)view.getTag());
    		}
    	}
    }

	public static class ViewContainer {
		public TextView textViewLeftFilename, textViewRightFilename;
		public ImageView leftImageView, rightImageView, leftSelectedImageView, rightSelectedImageView;
		public LinearLayout linearLayoutMediaRight;

		public ViewContainer(View baseView) {
			textViewLeftFilename = (TextView) baseView
					.findViewById(R.id.textViewLeftFilename);
			textViewRightFilename = (TextView) baseView
					.findViewById(R.id.textViewRightFilename);
			leftImageView = (ImageView) baseView
					.findViewById(R.id.leftImageView);
			rightImageView = (ImageView) baseView
					.findViewById(R.id.rightImageView);
			linearLayoutMediaRight = (LinearLayout) baseView
					.findViewById(R.id.linearLayoutMediaRight);
			rightSelectedImageView = (ImageView) baseView
					.findViewById(R.id.rightSelectedImageView);
			leftSelectedImageView = (ImageView) baseView
					.findViewById(R.id.leftSelectedImageView);
		}
		
		/**
		 * Both images share one listener; the file index in each image's tag tells them apart, and
		 * a null listener is ignored.
		 */
		public void setOnClickListener(View.OnClickListener listener){
			if(listener != null){
				this.leftImageView.setOnClickListener(listener);
				this.rightImageView.setOnClickListener(listener);
			}
		}
	}

	public void updateVideoThumbnail(final int position, final ImageView imageView) {
		// Each call allocates a fresh 320x240 bitmap that the worker fills and the Handler then
		// displays. The no-argument Handler binds to the calling thread's looper, the UI thread
		// when called from getView.
		final Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		final Handler handler = new Handler(){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				AsyncImageLoader.setImage(bitmap,imageView);
			}
		};
		// The path is taken here, as a removal on this thread may shift the list before the worker runs.
		final String path = mediaFiles.get(position).getAbsolutePath();
		// extract the thumbnail off the UI thread, then show it through the handler
		new Thread(new Runnable() {
			public void run() {
				// When Camera.libraryResult is false no message is sent and the image view keeps
				// what it already shows.
				if(Camera.libraryResult){
					Camera.getVideoThumbnail(path, bitmap);
					handler.sendEmptyMessage(0x00);
				}
			}
		}).start();

	}

	public class FileComparator implements Comparator<File> 
	{ 
		public int compare(File file1, File file2) 
		{      
			// Compares the longs directly instead of subtracting them. With times 100 and 200,
			// compare returns 1, so the file at 200 sorts first.
			return (file1.lastModified() < file2.lastModified()) ? 1 :  ((file1.lastModified() == file2.lastModified()) ? 0 : -1); 
		} 

	} 
}
