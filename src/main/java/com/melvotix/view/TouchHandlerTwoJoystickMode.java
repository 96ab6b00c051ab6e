/*
 * Turns touches on two on-screen joysticks into four transmitter channels: roll, pitch, yaw and
 * throttle. A background thread waits until both views are set and laid out, then posts each one
 * to a Handler, whose thread runs initParameters to find the stick images and record their rest
 * rectangles. Setup completes only once both sides have registered, and touches before that only
 * show a message. Each touch then moves the images: down re-anchors the background under the
 * finger, move clamps the point inside it, and up restores the rest layout. After move and up,
 * updateOffset converts the point's offset into channel values.
 */
package com.melvotix.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.melvotix.camera.Camera;
import com.melvotix.elf_vrdrone.ApplicationSettings;
import com.melvotix.elf_vrdrone.R;
import com.melvotix.elf_vrdrone.Transmitter;
import com.melvotix.utils.Utils;

/**
 * 双摇杆触摸事件处理器
 */

public class TouchHandlerTwoJoystickMode implements View.OnTouchListener {

    /**
     * Becomes true only after both the right and the left background images have been found; from
     * then on initParameters does nothing.
     */
    private boolean parametersInited = false;//初始化

    /**
     * Both arrays are indexed by RIGHT and LEFT.
     */
    private ImageView imageViewJoystickBackground[] = new ImageView[2];//背景虚影
    private ImageView imageViewJoystickPoint[] = new ImageView[2];//编辑指针(拖动的操杆)

    public static final int RIGHT = 0;
    public static final int LEFT = 1;
    private boolean throttleIsRight = true;//油门是不是在右边 默认是在右边

    /**
     * Compared on each throttle-stick press so that two presses within 200 ms request a snapshot.
     */
    private long lastPressTime = System.currentTimeMillis();//上次按键按下的时间

    private Transmitter transmitter;

    /**
     * Set on ACTION_DOWN for the pressed stick. The background is laid out to exactly this
     * rectangle, and pointMove clamps the point to it.
     */
    private int[] pointBottomMax = new int[2];//拖动的边界
    private int[] pointTopMin = new int[2];
    private int[] pointLeftMin = new int[2];
    private int[] pointRightMax = new int[2];

    /**
     * One size shared by both sticks, read from whichever stick's images initParameters saw last.
     */
    private int pointWidth;//移动的宽
    private int pointHeight;//移动的长

    /**
     * Background bottom minus point bottom on the throttle stick. Channel 3 is 250 /
     * (backgroundHeight - pointHeight) * dThrottle, so with a 300 px background and a 100 px
     * point, a full 200 px travel gives 250.
     */
    private int dThrottle = 0;//点与背景底部的距离。加油门的时候控制移动背景的底部距离

    /**
     * Centre value 125. At 100% scale, full deflection moves it by 125 either way.
     */
    private int dYaw = 125;
    private int dRoll = 125;
    private int dPitch = 125;

    private int[] pointPressTop = new int[2];//被按下的时候的触摸点的位置
    private int[] pointPressLeft = new int[2];

    private int backgroundWidth;//移动的背景的宽
    private int backgroundHeight;//移动的背景的长

    /**
     * Per stick: left, top, right and bottom of the background as laid out when the stick
     * registered; used to restore it and to re-centre the point on release.
     */
    private int[][] joystickBackgroundInitPosition = new int[2][4];//两个摇杆背景 x1,y1,x2,y2

    private boolean throtthleReturnToCenter = false;

    private Context context;

    /**
     * Volatile because the polling thread reads these while setViews may write them from another
     * thread.
     */
    private volatile View leftView;
    private volatile View rightView;

    private ApplicationSettings appsettings;

    /**
     * @param context       需要Applicationsettings
     * @param throttleIsRight 油门是否在右边
     */
    public TouchHandlerTwoJoystickMode(final boolean throttleIsRight, Context context, final View leftView, final View rightView) {
        this.throttleIsRight = throttleIsRight;
        this.context = context;
        this.leftView = leftView;
        this.rightView = rightView;

        appsettings =ApplicationSettings.getSharedApplicationSettings(context);
        throtthleReturnToCenter = appsettings.isThrottleReturnToCenter();

        // The no-argument Handler binds to the constructing thread's Looper, so initParameters and
        // the view lookups run there and not on the polling thread.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                initParameters((View) msg.obj);
            }
        };

        // 等待两个视图完成布局后再初始化参数
        new Thread(new Runnable() {

            @Override
            public void run() {
                // The two-argument constructor passes no views; wait for setViews to hand them over.
                while (TouchHandlerTwoJoystickMode.this.leftView == null || TouchHandlerTwoJoystickMode.this.rightView == null) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Local copies, so a later setViews call does not change which views this thread
                // waits on.
                View leftView = TouchHandlerTwoJoystickMode.this.leftView;
                View rightView = TouchHandlerTwoJoystickMode.this.rightView;
                // A view not yet laid out reports all four bounds as zero; polls every 100 ms
                // until any bound is non-zero.
                while (leftView.getLeft() == 0
                        && leftView.getRight() == 0
                        && leftView.getTop() == 0
                        && leftView.getBottom() == 0) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // The left view is posted before waiting on the right one begins, so the two sides
                // can register at different times.
                Message msgleft = new Message();
                msgleft.obj = leftView;
                handler.sendMessage(msgleft);

                while (rightView.getLeft() == 0
                        && rightView.getRight() == 0
                        && rightView.getTop() == 0
                        && rightView.getBottom() == 0) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Message msgRight = new Message();
                msgRight.obj = rightView;
                handler.sendMessage(msgRight);
            }
        }).start();
    }

    /**
     * With no views given, initialisation waits until setViews supplies both.
     */
    public TouchHandlerTwoJoystickMode(boolean throttleIsRight, Context context) {
        this(throttleIsRight, context, null, null);
    }

    public void setViews(View leftView, View rightView) {
        this.leftView = leftView;
        this.rightView = rightView;
    }

    /**
     * While the transmitter is null, stick movement still updates the layout but no channel is
     * written.
     */
    public void setTransmitter(Transmitter transmitter) {
        this.transmitter = transmitter;
    }

    /**
     * 初始化数据
     */
    private void initParameters(View leftOrRight) {
        // Each call registers one side, chosen by the view's tag. Any tag other than "Right" or
        // "Left" leaves everything unchanged.
        if (parametersInited == false) {
            int view = 0;
            if (leftOrRight.getTag().equals("Right")) {
                view = RIGHT;
            } else if (leftOrRight.getTag().equals("Left")) {
                view = LEFT;
            } else {
                return;
            }
            if (view == RIGHT) {
                imageViewJoystickBackground[RIGHT] = (ImageView) leftOrRight
                        .findViewById(R.id.imageViewJoystickBackgroundRight);
                imageViewJoystickPoint[RIGHT] = (ImageView) leftOrRight
                        .findViewById(R.id.imageViewJoystickPointRight);
            } else {
                imageViewJoystickBackground[LEFT] = (ImageView) leftOrRight
                        .findViewById(R.id.imageViewJoystickBackgroundLeft);
                imageViewJoystickPoint[LEFT] = (ImageView) leftOrRight
                        .findViewById(R.id.imageViewJoystickPointLeft);
            }
            //不为空则读取摇杆尺寸
            if (imageViewJoystickBackground[RIGHT] != null) {
                backgroundWidth = imageViewJoystickBackground[RIGHT].getWidth();
                backgroundHeight = imageViewJoystickBackground[RIGHT].getHeight();
                pointWidth = imageViewJoystickPoint[RIGHT].getWidth();
                pointHeight = imageViewJoystickPoint[RIGHT].getHeight();
            }
            if (imageViewJoystickBackground[LEFT] != null) {
                backgroundWidth = imageViewJoystickBackground[LEFT].getWidth();
                backgroundHeight = imageViewJoystickBackground[LEFT].getHeight();
                pointWidth = imageViewJoystickPoint[LEFT].getWidth();
                pointHeight = imageViewJoystickPoint[LEFT].getHeight();
            }

            // The background's current layout becomes that stick's rest rectangle.
            setJoystickBackgroundInitPosition(view,
                    imageViewJoystickBackground[view].getLeft(), imageViewJoystickBackground[view].getTop(),
                    imageViewJoystickBackground[view].getRight(), imageViewJoystickBackground[view].getBottom());

            if (imageViewJoystickBackground[RIGHT] != null && imageViewJoystickBackground[LEFT] != null) {
                parametersInited = true;
            }
        }
    }

    /**
     * 设置摇杆的初始位置
     *
     * @param view   视图
     * @param left   左
     * @param top    上
     * @param right  右
     * @param bottom 底
     */
    public void setJoystickBackgroundInitPosition(int view, int left, int top, int right, int bottom) {
        joystickBackgroundInitPosition[view][0] = left;
        joystickBackgroundInitPosition[view][1] = top;
        joystickBackgroundInitPosition[view][2] = right;
        joystickBackgroundInitPosition[view][3] = bottom;
    }


    /**
     * 摇杆恢复到初始位置
     */
    public void restoreToInitPosition() {
        // Has no effect before both sticks are registered.
        if (parametersInited) {
            int effectPositionView = 0;
            // This picks the throttle stick.
            if (throttleIsRight) {
                effectPositionView = RIGHT;
            } else {
                effectPositionView = LEFT;
            }
            // Centres the point horizontally and aligns its bottom with the background's bottom.
            // With the background at 0,0 and 300x300 and a 100x100 point, the point goes to
            // 100,200,200,300, which is zero throttle.
            int newLeft = joystickBackgroundInitPosition[effectPositionView][0] + backgroundWidth / 2 - pointWidth / 2;
            int newTop = joystickBackgroundInitPosition[effectPositionView][1] + backgroundHeight - pointHeight;
            int newRight = newLeft + pointWidth;
            int newBottom = newTop + pointHeight;
            imageViewJoystickPoint[effectPositionView].layout(newLeft, newTop, newRight, newBottom);
            dThrottle = 0;
            if (transmitter != null) {
                transmitter.setChannel(3, ((250.0f / (backgroundHeight - pointHeight)) * dThrottle));
            }
        }
    }

    /**
     * 参数是否已经初始化
     *
     * @return true 如果已经初始化
     */
    public boolean parametersIsInitialized() {
        return parametersInited;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Each touch also tries to register the touched view, so a side can complete setup here.
        initParameters(v);
        if (parametersInited == false) {
            Utils.showMessage(context, context.getResources().getString(R.string.joystick_init));
        } else {
            int view = 0;
            if (v.getTag().equals("Right")) {
                view = RIGHT;
            } else if (v.getTag().equals("Left")) {
                view = LEFT;
            } else {
                return true;
            }
            // Actions other than down, up and move are ignored.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Watch start snap
                    if (view == (throttleIsRight ? RIGHT : LEFT)) {
                        pointBottomMax[view] = (int) event.getY() + pointHeight / 2 + dThrottle;
                        pointTopMin[view] = pointBottomMax[view] - backgroundHeight;
                        pointLeftMin[view] = (int) event.getX() - backgroundWidth / 2;
                        pointRightMax[view] = pointLeftMin[view] + backgroundWidth;
                        // A second press within 200 ms of the last one on this stick sends a
                        // snapshot request.
                        if ((System.currentTimeMillis() - lastPressTime) < 200) {
                            Camera.sendSnapshotRequest(context);
                        }
                        lastPressTime = System.currentTimeMillis();
                    } else {
                        // The other stick's background is centred on the finger.
                        pointBottomMax[view] = (int) event.getY() + backgroundHeight / 2;
                        pointTopMin[view] = pointBottomMax[view] - backgroundHeight;
                        pointLeftMin[view] = (int) event.getX() - backgroundWidth / 2;
                        pointRightMax[view] = pointLeftMin[view] + backgroundWidth;
                    }

                    int newLeft = (int) event.getX() - pointWidth / 2;
                    int newRight = newLeft + pointWidth;
                    int newTop = (int) event.getY() - pointHeight / 2;
                    int newBottom = newTop + pointHeight;
                    imageViewJoystickPoint[view].layout(newLeft, newTop, newRight, newBottom);
                    imageViewJoystickBackground[view].layout(pointLeftMin[view], pointTopMin[view], pointRightMax[view],
                            pointBottomMax[view]);
                    pointPressTop[view] = imageViewJoystickPoint[view].getTop();
                    pointPressLeft[view] = imageViewJoystickPoint[view].getLeft();
                    break;
                // The background is restored before the point is placed, so updateOffset measures
                // the point against the rest rectangle.
                case MotionEvent.ACTION_UP:
                    backgroundKeyUp(view);
                    pointKeyUp(view, event);
                    updateOffset(view);
                    break;
                case MotionEvent.ACTION_MOVE:
                    pointMove(view, event);
                    updateOffset(view);
                    break;
            }
        }
        return true;
    }


    /**
     * 松开时摇杆指针复位
     *
     * @param view  摇杆索引
     * @param event 输入
     */
    private void pointKeyUp(int view, MotionEvent event) {
        int newLeft = 0;
        int newTop = 0;
        // Starts with the point centred in the background's rest rectangle, which is the release
        // position for the roll/pitch stick.
        newLeft = joystickBackgroundInitPosition[view][0] + backgroundWidth / 2 - pointWidth / 2;
        newTop = joystickBackgroundInitPosition[view][1] + backgroundHeight / 2 - pointHeight / 2;
        // The throttle stick without return-to-centre drops to the bottom and then rises by
        // dThrottle, so it keeps its level. Example: top 0, 300 px background, 100 px point: 100 +
        // 150 - 50 = 200, minus 80 gives 120, and the bottom gap stays 80.
        if (view == (!throttleIsRight ? LEFT : RIGHT)) {
            if (throtthleReturnToCenter == false) {
                newTop = newTop + backgroundHeight / 2 - pointHeight / 2;
                newTop = newTop - dThrottle;
            } else {
                // Half the travel; updateOffset then recomputes the same value from the centred
                // layout.
                dThrottle = (backgroundHeight / 2) - (pointHeight / 2);
            }
        }
        int newRight = newLeft + pointWidth;
        int newBottom = newTop + pointHeight;
        imageViewJoystickPoint[view].layout(newLeft, newTop, newRight, newBottom);
    }

    /**
     * 移动摇杆
     *
     * @param view  摇杆索引
     * @param event 输入
     */
    private void pointMove(int view, MotionEvent event) {
        // Clamps left before right and top before bottom, so the max bound wins when they
        // conflict.
        int newLeft = (int) event.getX() - pointWidth / 2;
        int newRight = (int) event.getX() + pointWidth / 2;
        int newTop = (int) event.getY() - pointHeight / 2;
        int newBottom = (int) event.getY() + pointHeight / 2;

        if (newLeft < pointLeftMin[view]) {
            newLeft = pointLeftMin[view];
            newRight = pointLeftMin[view] + pointWidth;
        }
        if (newRight > pointRightMax[view]) {
            newLeft = pointRightMax[view] - pointWidth;
            newRight = pointRightMax[view];
        }
        if (newTop < pointTopMin[view]) {
            newTop = pointTopMin[view];
            newBottom = pointTopMin[view] + pointHeight;
        }
        if (newBottom > pointBottomMax[view]) {
            newTop = pointBottomMax[view] - pointHeight;
            newBottom = pointBottomMax[view];
        }
        imageViewJoystickPoint[view].layout(newLeft, newTop, newRight, newBottom);
    }

    private void updateOffset(int view) {
        // The integer division runs before the float conversion, so (300 - 100) / 2 gives 100, the
        // half travel from centre.
        float joystickBackgroundWidthhalf = (backgroundWidth - pointWidth) / 2;
        float joystickBackgroundHeighthalf = (backgroundHeight - pointHeight) / 2;

        // Throttle
        if (view == (throttleIsRight ? RIGHT : LEFT)) {
            // Maps a half travel of deflection to 125. The roll/pitch stick uses the width scale
            // for pitch as well.
            float scale = 125/joystickBackgroundWidthhalf;
            dThrottle = imageViewJoystickBackground[view].getBottom() - imageViewJoystickPoint[view].getBottom();
            // Zero when the point is centred. A point moved left by d gives yawUp = d * scale *
            // yawScale / 100 and yawDown = -yawUp. Example: d 60, half 100, scale 100% gives yawUp
            // 75, so dYaw = 50.
            float yawUp =appsettings.getYawScale()/100.0f * scale * (imageViewJoystickBackground[view].getRight() - imageViewJoystickPoint[view].getRight()  -   joystickBackgroundWidthhalf);
            float yawDown =appsettings.getYawScale()/100.0f * scale * (imageViewJoystickPoint[view].getLeft() - imageViewJoystickBackground[view].getLeft()-joystickBackgroundWidthhalf);
            // At most one value is positive. At the centre both are zero and dYaw ends at 125.
            if(yawUp>=0){
                dYaw = (int)(125 - yawUp);
            }
            if(yawDown>=0){
                dYaw=(int)(125 + yawDown);
            }
        }

        //roll pitch
        if (view == (throttleIsRight ? LEFT : RIGHT)) {

            float scale =  125/joystickBackgroundWidthhalf;

            // Built the same way as yaw. Selfie mode flips the sign, so a left push raises roll
            // instead of lowering it.
            float rollLeft =appsettings.getRollPitchScale()/100.0f * scale * (imageViewJoystickBackground[view].getRight() - imageViewJoystickPoint[view].getRight()  -   joystickBackgroundWidthhalf);
            float rollRight =appsettings.getRollPitchScale()/100.0f * scale * (imageViewJoystickPoint[view].getLeft() - imageViewJoystickBackground[view].getLeft()-joystickBackgroundWidthhalf);
            if(rollLeft>=0){
                dRoll = (int)(125  - rollLeft*( appsettings.isSelfieMode()?-1.0f : 1.0f ));
            }
            if(rollRight>=0){
                dRoll=(int)(125 +rollRight * (appsettings.isSelfieMode()?-1.0f : 1.0f ));
            }
            // pitchBottom grows as the point goes below centre and lowers dPitch, while pitchTop
            // grows above centre and raises it; selfie mode mirrors both.
            float pitchBottom =appsettings.getRollPitchScale()/100.0f * scale * (imageViewJoystickPoint[view].getTop() -  imageViewJoystickBackground[view].getTop() - joystickBackgroundHeighthalf);
            float pitchTop =appsettings.getRollPitchScale()/100.0f * scale * (imageViewJoystickBackground[view].getBottom() - imageViewJoystickPoint[view].getBottom()-  joystickBackgroundHeighthalf);
            if(pitchTop>=0){
                dPitch = (int) (125+pitchTop*( appsettings.isSelfieMode()?-1.0f : 1.0f ));
            }
            if(pitchBottom>=0){
                dPitch=(int)(125 - pitchBottom * (appsettings.isSelfieMode()?-1.0f : 1.0f ));
            }

        }

        // All four channels are sent each time, using the stored values for the stick not being
        // touched. Channel 0 is roll, 1 is pitch, 2 is yaw and 3 is throttle, and the settings
        // offsets are added to the first three.
        if (transmitter != null) {
            ApplicationSettings appSettings = ApplicationSettings
                    .getSharedApplicationSettings(context);
            transmitter.setChannel(0, dRoll + appSettings.getRollOffset());
            transmitter.setChannel(1, dPitch + appSettings.getPitchOffset());
            transmitter.setChannel(2, dYaw + appSettings.getYawOffset());
            transmitter.setChannel(3, ((250.0f / (backgroundHeight - pointHeight)) * dThrottle));

            // The channel is read back so that a negative throttle is replaced with zero.
            float throttle = transmitter.getChannel(3);
            if (throttle < 0) {
                transmitter.setChannel(3, 0);
            }
        }
    }

    /**
     * 摇杆背景恢复到初始位置
     *
     * @param view 摇杆索引
     */
    private void backgroundKeyUp(int view) {
        // Puts the background back at the rest rectangle saved by initParameters.
        imageViewJoystickBackground[view].layout(joystickBackgroundInitPosition[view][0], joystickBackgroundInitPosition[view][1], joystickBackgroundInitPosition[view][2],
                joystickBackgroundInitPosition[view][3]);
    }

    /**
     * 设置松开后油门是否回中
     *
     * @param enable 是否回中
     */
    public void setThrottleReturnToCenter(boolean enable) {
        // Read by pointKeyUp, so the change takes effect on the next release.
        this.throtthleReturnToCenter = enable;
    }

}
