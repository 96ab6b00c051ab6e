/*
 * Page that hosts one MediaFragment in its frame container and switches it between pictures and
 * videos with two buttons, restyling them so the active one stands out. Each switch builds a new
 * MediaFragment and stores it in the fragment field. The host's menu queries therefore reach the
 * most recently created list.
 */
package com.melvotix.elf_vrdrone;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.desarrollodroide.libraryfragmenttransactionextended.FragmentTransactionExtended;

public class MediaPageFragment extends Fragment {

	private Button buttonPhoto;
	private Button buttonVideo;
	private MediaFragment fragment;
	private Context context;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		context = getActivity();
		View view = inflater.inflate(R.layout.fragment_media_page, container, false);
        FragmentTransaction transactionFragment = getFragmentManager().beginTransaction();
        // The page opens on pictures, swapping the child in without an animation.
        fragment = new MediaFragment(MediaFragment.PICTURE);
        transactionFragment.replace(R.id.frameLayoutContainer, fragment);

        transactionFragment.commit();
        
        buttonPhoto = (Button)view.findViewById(R.id.buttonPhoto);
    	buttonVideo = (Button)view.findViewById(R.id.buttonVideo);
    	MyClickListener listener = new MyClickListener();
    	buttonPhoto.setOnClickListener(listener);
    	buttonVideo.setOnClickListener(listener);
		return view;
	}
	
	public class MyClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.buttonPhoto:
				photoOnClick();
				break;
			case R.id.buttonVideo:
				videoOnClick();
				break;
				
			default:
				break;
			}
		}
		
		
	}

	public void photoOnClick() {
		// The selected button gets 0xFFFAFAFA text and the filled style; the other gets black text
		// and the white style.
		buttonPhoto.setTextColor(0xFFFAFAFA);
		buttonPhoto.setBackgroundResource(R.drawable.btn_style_green_blue_2_corners_left);
		buttonVideo.setTextColor(Color.BLACK);
		buttonVideo.setBackgroundResource(R.drawable.btn_style_green_blue_white_2_corners_right);
		
        FragmentTransaction transactionFragment = getFragmentManager().beginTransaction();
		fragment = new MediaFragment(MediaFragment.PICTURE);

        FragmentTransactionExtended fragmentTransactionExtended = new FragmentTransactionExtended(context, transactionFragment, this, fragment, R.id.frameLayoutContainer);
        // The photo switch runs through FragmentTransactionExtended with transition 4, while
        // videoOnClick uses a plain replace.
        fragmentTransactionExtended.addTransition(4);
        fragmentTransactionExtended.commit();
	}
	
	public boolean menuIsOpened() {
		// Forwards to the current child; fragment is set in onCreateView, so calling this before
		// the view exists throws.
		return fragment.menuIsOpened();
	}
	
	public void closeMenu() {
		fragment.closeMemu();
	}
	
	public void videoOnClick() {
		buttonVideo.setTextColor(0xFFFAFAFA);
		buttonVideo.setBackgroundResource(R.drawable.btn_style_green_blue_2_corners_right);
		buttonPhoto.setTextColor(Color.BLACK);
		buttonPhoto.setBackgroundResource(R.drawable.btn_style_green_blue_white_2_corners_left);
		
        FragmentTransaction transactionFragment = getFragmentManager().beginTransaction();
		fragment = new MediaFragment(MediaFragment.VIDEO);
        transactionFragment.replace(R.id.frameLayoutContainer, fragment);
        transactionFragment.commit();
	}
}
