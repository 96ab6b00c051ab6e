/*
 * Home screen fragment for flying the drone. It inflates the control layout, attaches a touch
 * handler that feeds stick input to the Transmitter, and routes the title-bar buttons to menu,
 * arm/disarm, snapshot, recording and flight-mode actions. Video play/pause goes through Camera;
 * its start/stop callbacks pass through a Handler that swaps the background and play icon. While
 * recording, a Timer alternates messages to the class Handler every 500 ms so the REC indicator
 * blinks. The lock and flight-mode buttons do nothing until both a Transmitter and a
 * BluetoothHandler are set, via the three-argument constructor or the setters.
 */
package com.melvotix.elf_vrdrone;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvotix.ble.BluetoothHandler;
import com.melvotix.camera.Camera;
import com.melvotix.camera.VideoDisplayer;
import com.melvotix.datamanager.SensorDataProcessor;
import com.melvotix.utils.Utils;
import com.melvotix.view.TouchHandlerGravityMode;

import java.util.Timer;
import java.util.TimerTask;

public class HomeFragment  extends Fragment {
	/**
	 * Lets the host receive menu clicks; menuOnclick forwards to it only when one has been
	 * registered.
	 */
	public interface OnMenuClickListener {
		void onMenuOnclick(View view);
	}
	private VideoDisplayer videoDisplayer;
	private ImageView imageViewJoystickPoint;
	private ImageView imageViewJoystickBackground;
	private TouchHandlerGravityMode touchListener;
	private ImageView imageViewPlay;
	/**
	 * Dispatches by view id. onCreateView shares one instance across the five title-bar buttons,
	 * while the play button gets its own listener in init.
	 */
	public class TitleBarOnclickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {

			switch (view.getId()) {
		
			case R.id.imageViewMenu:
				menuOnclick(view);
				break;
				
			case R.id.imageViewLock:
				lockOnclick(view);
				break;
		
			case R.id.imageViewTakePhoto:
				takePhotoOnclick(view);
				break;
				
			case R.id.imageViewRecord:
				recordOnclick(view);
				break;
				
			case R.id.imageViewFlightMode:
				flightModeOnclick(view);
		
				break;
			
			default:
				break;
			}

		}

	}
	private OnMenuClickListener menuClickListener;
	private ImageView imageViewMenu;
	private ImageView imageViewLock;
	private ImageView imageViewTakePhoto;
	private ImageView imageViewRecord;
	private ImageView imageViewFlightMode;
	private Context context;
	private Transmitter transmitter;
	private BluetoothHandler bluetoothHandler;
	private ImageView imageViewRec;
	private TextView textViewRec;
	private Timer timer;
	private boolean recShow = false;
	/**
	 * Runs on the main thread. A message of 0 hides the REC indicator and any other value shows
	 * it, but a show is dropped once the timer is null so a late tick cannot bring it back. Every
	 * message that is not dropped flips recShow, including the hide sent by recStatusPeriodCancel.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			if(msg.what == 0){
				recHide();
			}else{
				if(timer == null){
					return;
				}
				recShow();
			}
			recShow = !recShow;
		
		}
	};
	/**
	 * Chooses the channel 0 value lockOnclick sends; the host updates it through setDisarmed.
	 */
	private boolean isDisArmed = true;
	private ApplicationSettings appSettings;
	
	public HomeFragment() {
		super();
		// getActivity() is still null before attachment, so context and appSettings stay null with
		// this constructor until onAttach sets them.
		context = this.getActivity();
		
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fills context and settings only when the three-argument constructor has not already done
		// so.
		if (context == null) {
			context = activity;
			appSettings = ApplicationSettings.getSharedApplicationSettings(activity);
		}
	}
	public HomeFragment(Context context,Transmitter transmitter, BluetoothHandler bluetoothHandler) {
		super();
		this.context = context;
		this.transmitter = transmitter;
		this.bluetoothHandler  = bluetoothHandler;
		appSettings  = ApplicationSettings.getSharedApplicationSettings(context);
	}
	
	public void setOnMenuClickListener(OnMenuClickListener onMenuClickListener){
		this.menuClickListener = onMenuClickListener;
	} 
    /**
     * If the view already exists, the new transmitter is also pushed into the touch handler;
     * otherwise onCreateView picks it up from this field.
     */
    public void setTransmitter(Transmitter transmitter){
		this.transmitter = transmitter;
		if(touchListener != null){
			touchListener.setTransmitter(transmitter);
		}
	}
	public void setBluetoothHandler(BluetoothHandler bluetoothHandler) {
		this.bluetoothHandler = bluetoothHandler;
	}

	/**
	 * Needs the views found in onCreateView, which calls it. It resets the video area to the idle
	 * background and shows the play and stopped-record icons.
	 */
	public void init(){
		videoDisplayer.clearImage();
		videoDisplayer.setBackground(R.drawable.line_green_blue);
		imageViewPlay.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_style_play));
		imageViewRecord.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_homepage_record_stoped));
		imageViewPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a connected Bluetooth link, playback may only start in video mode.
				if(bluetoothHandler == null || !bluetoothHandler.isConnected()){
					if(!appSettings.isVideoMode()){
						Utils.showMessage(context, 
								getResources().getString(R.string.wait_connect_bluetooth));
						return;
					}
				}
				// A return of -2 from the status toggle is reported as the decode library being
				// unsupported.
				if(Camera.changeVideoStatus() == -2){
					Utils.showMessage(context, getResources().getString(R.string.decode_library_not_support));
				}
			}
		});

		Camera.setOnVideoStateChangedListener(new Camera.OnVideoStateChangedListener() {
			
			// Created inside init, on the thread that runs onCreateView, so the callbacks' UI
			// changes run on that thread. Messages arriving after detachment are ignored.
			private Handler handler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					if(isDetached()){return;}
					if(msg.what == 0){
						videoDisplayer.setBackground(R.drawable.nothing);
						imageViewPlay.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_style_pause));
					}else{
						videoDisplayer.setBackground(R.drawable.line_green_blue);
						imageViewPlay.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_style_play));
						
						// Stopping the video also stops the REC blink and hides the indicator.
						recStatusPeriodCancel();
					}
					
				}
			};
			
			@Override
			public void onVideoStoped() {
				handler.sendEmptyMessage(1);
			}
			@Override
			public void onVideoStarted() {
				handler.sendEmptyMessage(0);
			}
		});
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_home,container, false);
		RelativeLayout relaytiveLayoutControl = (RelativeLayout)view.findViewById(R.id.relativeLayoutControl);
		
		touchListener = new TouchHandlerGravityMode(context);
		
		touchListener.setTransmitter(transmitter);
		touchListener.setParentView(relaytiveLayoutControl);
		relaytiveLayoutControl.setOnTouchListener(touchListener);
		
		
	    imageViewMenu  = (ImageView) view.findViewById(R.id.imageViewMenu);
	    imageViewLock = (ImageView) view.findViewById(R.id.imageViewLock);
	    imageViewFlightMode  = (ImageView) view.findViewById(R.id.imageViewFlightMode);
		imageViewRecord = (ImageView)view.findViewById(R.id.imageViewRecord);
		imageViewTakePhoto = (ImageView)view.findViewById(R.id.imageViewTakePhoto);
		
	    TitleBarOnclickListener listener = new TitleBarOnclickListener();
	    imageViewMenu.setOnClickListener(listener);
	    imageViewLock.setOnClickListener(listener);
	    imageViewRecord.setOnClickListener(listener);
	    imageViewTakePhoto.setOnClickListener(listener);
	    imageViewFlightMode.setOnClickListener(listener);
		imageViewPlay  = (ImageView)view.findViewById(R.id.imageViewPlay);
		videoDisplayer = (VideoDisplayer) view.findViewById(R.id.videoDisplayer);

		imageViewRec = (ImageView) view.findViewById(R.id.imageViewRec);
		textViewRec = (TextView) view.findViewById(R.id.textViewRec);
		// Starts the REC indicator hidden before any recording state applies.
		recHide();
	    
	    init();
	    
	    imageViewJoystickPoint = (ImageView) view.findViewById(R.id.imageViewJoystickPoint);
	    imageViewJoystickBackground = (ImageView) view.findViewById(R.id.imageViewJoystickBackground);
	   
	    // Called only after the joystick views are found, because the polling thread reads their
	    // bounds.
	    viewLayoutFinishCheck();
	   
	    return view;
	}
	
	
	public void setThrottleReturnToCenter(boolean returnToCenter) {
			
		if(touchListener != null){
			touchListener.setThrottleReturnToCenter(returnToCenter);
		}
	}
	
	/**
	 * A background thread polls the joystick point's bounds, then the background's, every 100 ms
	 * until all four edges are non-zero. It then messages a main-thread Handler so initParameters
	 * runs on the UI thread once the sizes are known. If the thread is interrupted, it prints the
	 * trace and initParameters is never called.
	 */
	public void viewLayoutFinishCheck(){
	
		final Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				//to initialize the local parameters in the view
				touchListener.initParameters(null);
				
				
			}
		};
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				try {
					// wait until both joystick views have been laid out
					while (imageViewJoystickPoint.getLeft() == 0 
							|| imageViewJoystickPoint.getRight() == 0
							|| imageViewJoystickPoint.getTop() == 0
							|| imageViewJoystickPoint.getBottom() == 0) {
						
							Thread.sleep(100);
					}
					while (imageViewJoystickBackground.getLeft() == 0 
							|| imageViewJoystickBackground.getRight() == 0
							|| imageViewJoystickBackground.getTop() == 0
							|| imageViewJoystickBackground.getBottom() == 0) {
						
							Thread.sleep(100);
						
					}
					
					handler.sendEmptyMessage(0);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	public void onBatteryStatus(int status){
		
	}
	public void setJoystickImageDrawable(Drawable drawable){
		imageViewJoystickPoint .setImageDrawable(drawable);
	}
	
	public void menuOnclick(View v){
		if(menuClickListener!= null){
			menuClickListener.onMenuOnclick(v);
		}
		
	}
	private int flightMode = 0;
	/**
	 * Each tap advances a counter 1→2→3 and wraps it to 0. For example, the first tap sends
	 * channel 4 = 0 and shows num2, the second sends 1 and shows num3, and the third sends -1,
	 * shows num1 and resets the counter so the cycle repeats.
	 */
	public void flightModeOnclick(View v){
		if(transmitter!=null && bluetoothHandler!= null){
				flightMode ++;
				if(flightMode == 1){
					transmitter.setChannel(4, 0);
					((ImageView)v).setImageDrawable(getActivity().getResources().getDrawable(R.drawable.btn_num2));
				}else if (flightMode == 2) {
					transmitter.setChannel(4, 1);
					((ImageView)v).setImageDrawable(getActivity().getResources().getDrawable(R.drawable.btn_num3));
				}else if (flightMode == 3) {
					transmitter.setChannel(4, -1);
					((ImageView)v).setImageDrawable(getActivity().getResources().getDrawable(R.drawable.btn_num1));
					flightMode = 0;
				}
			}	
	}
	/**
	 * Refused in video mode. Otherwise the sticks return to their initial position first, and the
	 * arm command is sent only when connected and no earlier press is pending. The pending flag is
	 * static on SensorDataProcessor, so it is shared with that class.
	 */
	public void lockOnclick(final View v){
		if(transmitter!=null && bluetoothHandler!= null){
			if(appSettings.isVideoMode()){
				Utils.showMessage(context, getResources().getString(R.string.please_disable_video_mode));
				return;
			}
			
			touchListener.restoreToInitPosition();
			if(bluetoothHandler.isConnected() && !SensorDataProcessor.oneKeyArmPressed)
			{
				SensorDataProcessor.oneKeyArmPressed = true;
				
				v.setEnabled(false);
				v.setClickable(false);
				
				if(!isDisArmed){
					
					// When armed, channel 0 gets 220; when disarmed, it gets 1.
					transmitter.setChannel(0, 220);
				}else{
				
					transmitter.setChannel(0, 1);
				}
				
				// re-enable the lock button after a delay
				final Handler handler = new Handler(){
					@Override
					public void handleMessage(android.os.Message msg) {
						super.handleMessage(msg);
						v.setEnabled(true);
						v.setClickable(true);
						
						SensorDataProcessor.oneKeyArmPressed = false;
						
					};
				};
				// After 2500 ms the button is re-enabled and the shared flag is cleared, which
				// allows the next press.
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						
						handler.sendEmptyMessage(0);
						
					}
				}, 2500);
			}else{
				Utils.showMessage(context, getResources().getString(R.string.please_connect_bluetooth));
			}
		}
		
	}
	public void recordOnclick(View v){
		
		// A result of 0 means recording stopped and 1 means it started; any other value leaves the
		// icon and blink state unchanged.
		int ret = Camera.changeRecordeStatus(context);
		if(ret == 0){
			
			((ImageView)v).setImageDrawable(context.getResources().getDrawable(R.drawable.btn_homepage_record_stoped));
			Utils.showMessage(context, getResources().getString(R.string.recode_stoped));
			recStatusPeriodCancel();

		}else if (ret == 1) {
			
			((ImageView)v).setImageDrawable(context.getResources().getDrawable(R.drawable.btn_homepage_record_started));
			Utils.showMessage(context, getResources().getString(R.string.recode_started));
			recStatusPeriodChange();
		}
		
	}
	public void recHide(){
		imageViewRec.setVisibility(View.INVISIBLE);
		textViewRec.setVisibility(View.INVISIBLE);
	}
	public void recShow(){
		imageViewRec.setVisibility(View.VISIBLE);
		textViewRec.setVisibility(View.VISIBLE);
	}
	/**
	 * Runs on the Timer thread, so it only posts messages. The message chosen alternates with
	 * recShow, which the main-thread handler flips.
	 */
	public void recStatusChange(){
		if(timer != null){
			if(recShow){
			    handler.sendEmptyMessage(0);
			}else {
			    handler.sendEmptyMessage(1);
			 }
			
			
		}
		
	}
	/**
	 * Toggles the blink. An existing timer is cancelled without hiding the indicator. Otherwise a
	 * new timer ticks at once and then every 500 ms: the first tick sees recShow false and sends 1
	 * (show), and the next sends 0 (hide).
	 */
	public void recStatusPeriodChange(){


		if(timer != null){
			timer.cancel();
			timer = null;
		}
		else {
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					recStatusChange();
				}
			}, 0,500);
		}
	}
	/**
	 * Does nothing when no timer runs; otherwise it stops the blink and sends a hide.
	 */
	public void recStatusPeriodCancel(){
		if(timer != null){
			timer.cancel();
			timer = null;
			handler.sendEmptyMessage(0);
		}
		
	}
	public void  takePhotoOnclick(View v){
		Camera.sendSnapshotRequest(this.context);
		
	}
	public void setLockImage(Drawable drawable) {
		imageViewLock.setImageDrawable(drawable);
	}
	public void setDisarmed(boolean isDisArmed) {
		this.isDisArmed  = isDisArmed;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Re-reads the throttle return-to-center preference on every resume, so changes made on
		// other screens take effect.
		if(touchListener != null && appSettings!=null){
			touchListener.setThrottleReturnToCenter(appSettings.isThrottleReturnToCenter());
		}
	}
	@Override
	public void onDestroy() {
		Utils.cancelCustomToast();
		// The blink timer and the camera's listener would keep the fragment alive.
		recStatusPeriodCancel();
		Camera.setOnVideoStateChangedListener(null);
		super.onDestroy();
	}

}
