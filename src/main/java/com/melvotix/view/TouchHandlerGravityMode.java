/*
 * Turns a finger drag into a floating joystick that sends yaw on channel 2 and throttle on channel
 * 3 to a Transmitter. On press the background is re-laid around the finger, placed so the point
 * keeps its last throttle height; on move the point is clamped inside that box and both channels
 * are sent; on lift or cancel the point goes back to its start column and either keeps its height
 * or jumps to the vertical centre. The first onTouch reads view sizes once, so the views must
 * already be laid out by then. A second press within 250 ms requests a camera snapshot, and the
 * static enableGravity flag is true while a finger is down.
 */
package com.melvotix.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.melvotix.camera.Camera;
import com.melvotix.elf_vrdrone.ApplicationSettings;
import com.melvotix.elf_vrdrone.R;
import com.melvotix.elf_vrdrone.Transmitter;

public class TouchHandlerGravityMode implements View.OnTouchListener {

	private View parentView;
	private ImageView imageViewJoystickPoint;
	
	
	/**
	 * Bounds of the point's movement box, in the parent's coordinates, fixed at each press.
	 */
	private int pointBottomMax;
	private int pointTopMin;
	private int pointLeftMin;
	private int pointRightMax;
	/**
	 * The point's left edge at press time; xValue is measured from it, so yaw is relative to where
	 * the finger landed.
	 */
	private int pointPressDownLeft;
	private int pointHeight;
	private int pointWidth;
	private int backgroundHeight;
	private int backgroundWidth;
	private ImageView imageViewJoystickBackground;
	private boolean parametersInited = false;
	private boolean throtthleReturnToCenter = false;
	private Transmitter transmitter;
	/**
	 * Last applied point bounds, kept so restorePointPosition can lay the point out again.
	 */
	private int pointCurrentPosition[] = new int[4]; //left,top,right,bottom
	/**
	 * Pixels between the background's bottom and the point's bottom; it carries over between
	 * gestures so the next press keeps the same throttle level.
	 */
	private int throttleOffset = 0; //throttle 偏移值
	private int xValue = 0; //用來儲存軸模式座標x值
	private int yValue = 0; //用來儲存軸模式座標y值

	private long lastPressTime = System.currentTimeMillis();
	private int[] pointInitPosition = new int[4]; //point 原始設定的左上、右下元件位置
	private int[] backgroundInitPosition = new int[4]; //backgroung 原始設定的左上、右下元件位置
	private Context context;
	private boolean throttleVibrateEnable = true;
	public static boolean enableGravity = false;

	//宣告設定值
	private ApplicationSettings appsettings;
	
	public TouchHandlerGravityMode(Context context){
		//宣告取得設定值
		this.appsettings = ApplicationSettings.getSharedApplicationSettings(context);
		//指定是否回歸中心
		this.throtthleReturnToCenter = appsettings.isThrottleReturnToCenter();
		this.context = context;
	}
	
	public void setParentView(View parentView){
		this.parentView = parentView;
	}
	
	public void setTransmitter(Transmitter transmitter){
		this.transmitter = transmitter;
	}

	/**
	 * Needs initParameters or setParentView to have run first, otherwise there is no view to read.
	 */
	public void updatePointCurrentPosition(){
		if (imageViewJoystickPoint == null && parentView != null)
			imageViewJoystickPoint = (ImageView) parentView.findViewById(R.id.imageViewJoystickPoint);
		
		pointCurrentPosition[0] = imageViewJoystickPoint.getLeft();
		pointCurrentPosition[1] = imageViewJoystickPoint.getTop();
		pointCurrentPosition[2] = imageViewJoystickPoint.getRight();
		pointCurrentPosition[3] = imageViewJoystickPoint.getBottom();
	}
	
	public void restorePointPosition(){
		imageViewJoystickPoint.layout(pointCurrentPosition[0], pointCurrentPosition[1], pointCurrentPosition[2], pointCurrentPosition[3]);
	}
	
	/**
	 * Runs only once; getWidth and getHeight are 0 before layout, and these sizes and start
	 * positions are never refreshed afterwards.
	 */
	public void initParameters(View view) {
		if (parametersInited == false) {
			if (view == null)
				view = parentView;
			
			imageViewJoystickBackground = (ImageView) view.findViewById(R.id.imageViewJoystickBackground);
			imageViewJoystickPoint = (ImageView) view.findViewById(R.id.imageViewJoystickPoint);

			backgroundWidth = imageViewJoystickBackground.getWidth();
			backgroundHeight = imageViewJoystickBackground.getHeight();
			pointWidth = imageViewJoystickPoint.getWidth();
			pointHeight = imageViewJoystickPoint.getHeight();
			
			//取得原始 view 設定時 background 左、上、右、下位置
			backgroundInitPosition[0] = imageViewJoystickBackground.getLeft();
			backgroundInitPosition[1] = imageViewJoystickBackground.getTop();
			backgroundInitPosition[2] = imageViewJoystickBackground.getRight();
			backgroundInitPosition[3] = imageViewJoystickBackground.getBottom();
			
			//取得原始 view 設定時 point 左、上、右、下位置
			pointInitPosition[0] = imageViewJoystickPoint.getLeft();
			pointInitPosition[1] = imageViewJoystickPoint.getTop();
			pointInitPosition[2] = imageViewJoystickPoint.getRight();
			pointInitPosition[3] = imageViewJoystickPoint.getBottom();
			
			parametersInited = true;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		initParameters(v);

		// Touches within 40dp of the view's left edge are not consumed, except the lift or cancel
		// that ends a drag begun outside it.
		final int margin = (int)( TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, context.getResources().getDisplayMetrics()));
		if (event.getX() < margin && event.getAction() != MotionEvent.ACTION_UP
				&& event.getAction() != MotionEvent.ACTION_CANCEL)
			return false;
		
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				//快點上下2次，表示拍照動作
				if (System.currentTimeMillis() - lastPressTime < 250)
					Camera.sendSnapshotRequest(context);
				
				lastPressTime = System.currentTimeMillis();
				
				//限制搖桿移動範圍，達到相對設定
				enableGravity = true;
				// Example: touch y 500, pointHeight 60, backgroundHeight 300, throttleOffset 120
				// gives bottom 650 and top 350; the point's bottom at 530 then sits 120 above the
				// box bottom, so the throttle is unchanged.
				pointBottomMax = (int)event.getY() + pointHeight/2 + throttleOffset;
				pointTopMin = pointBottomMax - backgroundHeight;	
				
				// The box is centred on the touch horizontally, so yaw starts at its middle.
				pointLeftMin = (int)event.getX() - backgroundWidth/2;
				pointRightMax = (int)event.getX() + backgroundWidth/2;
		
				imageViewJoystickPoint.layout((int)event.getX() - pointWidth/2, (int)event.getY() - pointHeight/2, (int)event.getX() + pointWidth/2, (int)event.getY() + pointHeight/2);
				updatePointCurrentPosition();
				imageViewJoystickBackground.layout(pointLeftMin, pointTopMin, pointRightMax, pointBottomMax);
		
				pointPressDownLeft = imageViewJoystickPoint.getLeft();
				break;
			case MotionEvent.ACTION_MOVE:
				//點移動處理
				pointMove(event);
				
				//訊號輸出
				xValue = imageViewJoystickPoint.getLeft() - pointPressDownLeft;
				// xValue ranges over ±(backgroundWidth-pointWidth)/2 because of the clamping in
				// pointMove.
				yValue = imageViewJoystickBackground.getBottom()- imageViewJoystickPoint.getBottom();
				throttleOffset = yValue;

				float yawScale = appsettings.getYawScale() / 100f;
				if (transmitter != null) {
					if (appsettings.isCompassMode() == false) 
						transmitter.setChannel(2, (250.0f/backgroundWidth*xValue)*yawScale+125);
					// Maps the height range 0 to backgroundHeight-pointHeight onto 0 to 250; with
					// 300 and 60, an offset of 240 sends 250.
					transmitter.setChannel(3, throttleOffset*(250.0f/(backgroundHeight-pointHeight)));
				}
				break;
				
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				enableGravity = false;
				
				// Recomputed here because pointUp places the point from throttleOffset.
				yValue = imageViewJoystickBackground.getBottom()- imageViewJoystickPoint.getBottom();
				throttleOffset = yValue;
				
				pointUp(event);
				
				if (transmitter != null) {
					if(appsettings.isCompassMode() == false)
						transmitter.setChannel(2, 125);
					// In return-to-centre mode pointUp has just set throttleOffset to the
					// midpoint, so with 300 and 60 this sends 120*250/240 = 125.
					transmitter.setChannel(3, throttleOffset*(250.0f/(backgroundHeight-pointHeight)));
				}	
				break;
		}
		return true;
	}
	
	/**
	 * 將 point 恢復設定位置
	 */
	public void restoreToInitPosition(){
		// With return-to-centre the point goes back to its layout position and throttle 0 is sent;
		// otherwise pointUp places it with offset 0.
		throttleOffset = 0;
		//是否要回中位置
		if(throtthleReturnToCenter){
			//恢復 point 位置
			if (null != imageViewJoystickPoint) {
				imageViewJoystickPoint.layout(pointInitPosition[0],pointInitPosition[1],pointInitPosition[2],pointInitPosition[3]);
			}
			//恢復 background 位置
			if (null != imageViewJoystickBackground) {
				imageViewJoystickBackground.layout(backgroundInitPosition[0], backgroundInitPosition[1],
					backgroundInitPosition[2],backgroundInitPosition[3]);
			}
		}else{
			pointUp(null);
		}
		
		if (transmitter != null) {
			if(appsettings.isCompassMode() == false)
				transmitter.setChannel(2, 125);
			transmitter.setChannel(3, throttleOffset*(250.0f/(backgroundHeight-pointHeight)));
		}
	}
	
	private void pointUp(MotionEvent event) {
        if (imageViewJoystickPoint != null && imageViewJoystickBackground != null) {
        	int left = pointInitPosition[0];
        	// Example: start top 400 with offset 120 gives top 280, keeping the point at its
        	// throttle height.
        	int top = pointInitPosition[1] - throttleOffset;
        	if (true == throtthleReturnToCenter)
        		top = pointInitPosition[1] - (backgroundHeight - pointHeight)/2;
        	int right = pointInitPosition[2];
        	int bottom = pointInitPosition[3] - throttleOffset;
        	if (true == throtthleReturnToCenter)
        		bottom = pointInitPosition[3] - (backgroundHeight - pointHeight)/2;
        	
        	imageViewJoystickPoint.layout(left, top, right, bottom);
        	
        	// Stored so the next press builds its box around the centred throttle.
        	if (true == throtthleReturnToCenter)
        		throttleOffset = (backgroundHeight - pointHeight)/2;
        	
        	pointCurrentPosition[0] = left; //記錄座標移動點
        	pointCurrentPosition[1] = top;
        	pointCurrentPosition[2] = right;
        	pointCurrentPosition[3] = bottom;
        	
        	imageViewJoystickBackground.layout(backgroundInitPosition[0], backgroundInitPosition[1],
					backgroundInitPosition[2], backgroundInitPosition[3]);
        }
    }
	
	private void pointMove(MotionEvent event) {
		int left = (int) event.getX() - pointWidth/2;
		int right = (int) event.getX() + pointWidth/2;
		int top = (int) event.getY() - pointHeight/2;
		int bottom = (int) event.getY() + pointHeight/2;
		
		// The left clamp runs before the right one and the top before the bottom, so the later
		// check wins if a box is narrower than the point.
		if ( left < pointLeftMin ) {
			left = pointLeftMin;
			right = pointLeftMin + pointWidth;
		} 
		if ( right > pointRightMax ) {
			left = pointRightMax - pointWidth;
			right = pointRightMax;
		}
		if ( top < pointTopMin ) {
			top = pointTopMin;
			bottom = pointTopMin + pointHeight;
		}
		if ( bottom > pointBottomMax ) {
			top = pointBottomMax - pointHeight;
			bottom = pointBottomMax;
		}

		imageViewJoystickPoint.layout( left, top, right, bottom );
		
		pointCurrentPosition[0] = left; //記錄座標移動點
    	pointCurrentPosition[1] = top;
    	pointCurrentPosition[2] = right;
    	pointCurrentPosition[3] = bottom;
	}

	/**
	 * 指定 throttle 訊號是否回到中心
	 */
	public void setThrottleReturnToCenter(boolean returnToCenter) {
		this.throtthleReturnToCenter = returnToCenter;
	}
	
	/**
	 * Clears the flag once when throttle goes above 245 or below 20 while pressed, and sets it
	 * again when throttle returns to the range between.
	 */
	private void vibratorOnce(float throutle) {

		if (throutle > 245 || throutle < 20) {
			if (throttleVibrateEnable && enableGravity) {
				throttleVibrateEnable = false;
			}
		} else {
			throttleVibrateEnable = true;
		}
			
	}
	
}
