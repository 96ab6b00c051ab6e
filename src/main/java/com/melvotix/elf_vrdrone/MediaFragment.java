/*
 * Shows the files of one media type, pictures or videos, in a two-column list and lets the user
 * pick one, then open, share or delete it from the host activity's sliding drawer. A tap on a cell
 * marks it, records its path, type and list position, and opens the drawer. The drawer's buttons
 * then act on that recorded file through one shared click listener, and closing the drawer hides
 * the mark again. The host must be MainActivity, which supplies the drawer, and the parent page
 * uses menuIsOpened and closeMemu to query and close it.
 */
package com.melvotix.elf_vrdrone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.melvotix.adapter.MediaListAdapter;
import com.melvotix.utils.OpenFile;
import com.melvotix.view.CustomSlidingDrawer;

import java.io.File;

public class MediaFragment extends Fragment{
	public static final int PICTURE = 0;
	public static final int VIDEO = 1;

	private MediaListAdapter adapter;
	private Context context;
	private CustomSlidingDrawer customSlidingDrawer;
	/**
	 * Which media the list shows, PICTURE or VIDEO; it is restored from the arguments in
	 * onCreateView.
	 */
	private int type = PICTURE;
	private ListView listViewMedias;
    /**
     * Current selection, written by the adapter callback and read by the drawer buttons;
     * selectedPosition is the adapter position removed after a delete.
     */
    private String selectedFilename = null;
    private int selectedType = -1;
    private int selectedPosition = -1;
    /**
     * Check mark of the last tapped cell, hidden again when the drawer closes.
     */
    private ImageView selectedImageView = null;
	private boolean menuOpened = false;

	public MediaFragment() {
	}

	public MediaFragment(int type) {
		this.type = type;
		// Kept in the arguments, which the system hands back when it rebuilds the fragment through
		// the empty constructor.
		Bundle arguments = new Bundle();
		arguments.putInt("type", type);
		setArguments(arguments);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (getArguments() != null) {
			type = getArguments().getInt("type", PICTURE);
		}
		context = getActivity();
		// The drawer belongs to the activity, so this cast fails if the fragment is hosted by any
		// other activity.
		customSlidingDrawer = ((MainActivity)getActivity()).getCustomSlidingDrawer();
		
		View view = inflater.inflate(R.layout.fragment_media, container, false);
		listViewMedias = (ListView)view.findViewById(R.id.listViewMedias);
		
		adapter = new MediaListAdapter(context, type);
		adapter.setOnSelectedListener(new MediaListAdapter.OnSelectedListener() {

			@Override
			public void onSelectedListener(MediaListAdapter.ViewContainer container, int position) {
				
				// Each row holds two items: even positions use the left cell and odd ones the
				// right, so position 5 uses a right cell. Tapping a hidden mark selects the file
				// and opens the drawer. Tapping a shown mark only hides it and leaves the earlier
				// selection recorded.
				if (position % 2 == 0) {
					if (container.leftSelectedImageView.getVisibility() == View.INVISIBLE) {
						container.leftSelectedImageView.setVisibility(View.VISIBLE);
	                    selectedFilename = adapter.getItem(position).getAbsolutePath();
	                    selectedType = type;
	                    selectedPosition = position;
	                    customSlidingDrawer.animateOpen();
						menuOpened = true;
					} else {
						container.leftSelectedImageView.setVisibility(View.INVISIBLE);
					}
					selectedImageView = container.leftSelectedImageView;
				}
				else {
					if (container.rightSelectedImageView.getVisibility() == View.INVISIBLE) {
						// The right cell can have no item behind it, so the selection is recorded
						// only when the adapter returns one.
						if (adapter.getItem(position) != null) {
							container.rightSelectedImageView.setVisibility(View.VISIBLE);
		                    selectedFilename = adapter.getItem(position).getAbsolutePath();
	                        selectedType = type;
		                    selectedPosition = position;
		                    customSlidingDrawer.animateOpen();
							menuOpened = true;
						}
					} else {
						container.rightSelectedImageView.setVisibility(View.INVISIBLE);
					}
					selectedImageView = container.rightSelectedImageView;
				}
			}
		});

		listViewMedias.setAdapter(adapter);

        // These buttons live in the activity's drawer, so each new view re-points them at this
        // fragment's listener, replacing the one set by any earlier MediaFragment.
        Button btn_open = (Button)customSlidingDrawer.getContent().findViewById(R.id.btn_open);
        Button btn_share = (Button)customSlidingDrawer.getContent().findViewById(R.id.btn_share);
        Button btn_delete = (Button)customSlidingDrawer.getContent().findViewById(R.id.btn_delete);
        btn_open.setOnClickListener(clickListener);
        btn_share.setOnClickListener(clickListener);
        btn_delete.setOnClickListener(clickListener);
        
        customSlidingDrawer.setOnDrawerCloseListener(new CustomSlidingDrawer.OnDrawerCloseListener() {
			
			@Override
			public void onDrawerClosed() {
				if (selectedImageView != null) {
					selectedImageView.setVisibility(View.INVISIBLE);
				}
			}
		});
        
		return view;
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
            // Whichever button is pressed, the drawer is closed and menuOpened reset after the
            // switch, even while the delete confirmation is still showing.
            switch(v.getId()) {
            case R.id.btn_open:
                // 打开文件
                if (selectedFilename != null) {
                    Intent intent = OpenFile.openFile(selectedFilename);
                    startActivity(intent);
                }
                break;
            case R.id.btn_share:
                //分享文件
                Intent intent = new Intent(Intent.ACTION_SEND);
                // The MIME type follows the list type; any other type leaves the switch without
                // sharing.
                if (type == PICTURE) {
                    intent.setType("image/*");
                } else if (type == VIDEO) {
                    intent.setType("video/*");
                } else {
                    break;
                }
                Uri uri = Uri.parse("file://"+selectedFilename);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.putExtra(Intent.EXTRA_SUBJECT, "ELF_VRDrone");
                intent.putExtra(Intent.EXTRA_TEXT, "Share from ELF_VRDrone");

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(intent,
                        ((Activity)context).getTitle()));
                break;
            case R.id.btn_delete:
                //删除文件
                new AlertDialog.Builder(context)
                    .setTitle(getActivity().getResources().getString(R.string.delete))
                    .setMessage(getActivity().getResources().getString(R.string.delete_file_ask))
                    .setNegativeButton(getActivity().getResources()
                            .getString(R.string.cancel), null)
                    .setPositiveButton(getActivity().getResources()
                            .getString(R.string.delete),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    File deleteFile = new File(selectedFilename);
                                    // The list entry is removed only if the file existed and was
                                    // actually deleted; selectedPosition indexes the adapter item
                                    // recorded at selection.
                                    if (deleteFile.exists() && deleteFile.delete()) {
                                        adapter.removeItem(selectedPosition);
                                        listViewMedias.invalidate();
                                    }
                                }
                            }).show();
            }
            customSlidingDrawer.close();
            menuOpened = false;
		}
	};

    private void shareToFacebook(String path, int type) {
        if (type == PICTURE) {
            BitmapFactory.decodeFile(path);
        }
    }

	/**
	 * Lets MediaPageFragment ask whether the drawer was opened from this list.
	 */
	public boolean menuIsOpened() {
		return menuOpened;
	}

	public void closeMemu() {
		customSlidingDrawer.close();
		menuOpened = false;
	}
}
