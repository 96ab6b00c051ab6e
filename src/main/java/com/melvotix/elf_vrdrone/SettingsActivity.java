/*
 * Shows the app's flight and camera options and writes every change straight into the shared
 * ApplicationSettings instance. onCreate inflates the layout, fetches that instance and calls
 * initViews, which looks up the views, paints each toggle icon from the stored values, fills the
 * two sliders and only then attaches their listeners. Each toggle handler reads the current value,
 * writes its opposite back and swaps the icon between btn_on and btn_off, so the stored value and
 * the icon stay in step. Leaving with the back key plays a zoom transition; the two menu handlers
 * leave without it.
 */
package com.melvotix.elf_vrdrone;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

public class SettingsActivity extends Activity {

    /**
     * Fetched in onCreate before initViews runs; every handler and listener reads and writes
     * through it, so none of them may run before onCreate.
     */
    private ApplicationSettings appSettings;

    /**
     * Toggle icons, each showing btn_on or btn_off for one setting; initViews sets them first and
     * the matching click handler sets them afterwards.
     */
    private ImageView isSelfieModeImageView;
    private ImageView throttleIsRightImageView;
    private ImageView hdModeImageView;
    private ImageView compassModeImageView;
    private ImageView videoModeImageView;
    private ImageView throttleReturnToCenterImageView;

    /**
     * Sliders whose progress is the roll/pitch scale and the yaw scale; the two TextViews below
     * echo the same numbers.
     */
    private SeekBar rollPitchValueSeekBar;
    private SeekBar yawValueSeekBar;

    private TextView rollPitchValueTextView;
    private TextView yawValueTextView;

    @Override
    public void onBackPressed() {
        // The superclass finishes the activity first, and the transition override that follows
        // replaces the default exit animation for that finish.
        super.onBackPressed();
        // 缩放过渡动画
        this.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        // 实例化
        appSettings = ApplicationSettings.getSharedApplicationSettings(this);

        // Must follow setContentView and the appSettings assignment, because initViews looks up
        // views in the inflated layout and reads the settings to draw them.
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void menuOnclick(View v) {
        // Calls the superclass directly, so the onBackPressed override above is skipped and no
        // zoom transition plays.
        super.onBackPressed();
    }

    public void homeInMenuOnClick(View v) {
        // Same as menuOnclick: it leaves through the superclass back handling, without the zoom
        // transition.
        super.onBackPressed();
    }

    public void settingsOnClick(View v) {

    }

    public void shopElfOnClick(View v) {
        // Opens a fixed web address with ACTION_VIEW so the system picks an app to show it;
        // startActivity throws ActivityNotFoundException if no app can handle it.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse("http://www.droneshop.example");
        intent.setData(content_url);
        startActivity(intent);
    }


    public void selfieModeOnClick(View v) {
        // Toggle pattern shared by the handlers below: the stored value picks the branch, its
        // opposite is written, and the icon follows the new value.
        if (appSettings.isSelfieMode()) {
            appSettings.setIsSelfieMode(false);
            isSelfieModeImageView.setImageDrawable(getResources().getDrawable(R.drawable.btn_off));
        } else {
            appSettings.setIsSelfieMode(true);
            isSelfieModeImageView.setImageDrawable(getResources().getDrawable(R.drawable.btn_on));
        }
    }

    public void throttleIsRightOnClick(View v) {
        if (appSettings.throttleIsRight()) {
            appSettings.setThrottleToRight(false);
            throttleIsRightImageView.setImageDrawable(getResources().getDrawable(R.drawable.btn_off));
        } else {
            appSettings.setThrottleToRight(true);
            throttleIsRightImageView.setImageDrawable(getResources().getDrawable(R.drawable.btn_on));
        }
    }

    public void compassModeOnClick(View v) {
        if (appSettings.isCompassMode()) {
            appSettings.setCompassMode(false);
            compassModeImageView.setImageDrawable(getResources().getDrawable(R.drawable.btn_off));
        } else {
            appSettings.setCompassMode(true);
            compassModeImageView.setImageDrawable(getResources().getDrawable(R.drawable.btn_on));
        }
    }

    public void videoModeOnClick(View v) {
        // Besides flipping the flag, each branch sends a broadcast: switching video mode off sends
        // the scan request, switching it on sends the disconnect request. sendBroadcast returns at
        // once, and whatever handles these actions runs later.
        if (appSettings.isVideoMode()) {
            appSettings.setVideoMode(false);
            videoModeImageView.setImageDrawable(getResources().getDrawable(R.drawable.btn_off));
            Intent in = new Intent("ACTION_SCAN_BLUETOOTH_REQUEST");
            sendBroadcast(in);
        } else {
            appSettings.setVideoMode(true);
            videoModeImageView.setImageDrawable(getResources().getDrawable(R.drawable.btn_on));
            Intent in = new Intent("ACTION_DISCONNECT_BLUETOOTH_REQUEST");
            sendBroadcast(in);
        }
    }

    public void throttleReturnToCenterModeOnClick(View v) {
        if (appSettings.isThrottleReturnToCenter()) {
            appSettings.setThrottleReturnToCenter(false);
            throttleReturnToCenterImageView.setImageDrawable(getResources().getDrawable(R.drawable.btn_off));
        } else {
            appSettings.setThrottleReturnToCenter(true);
            throttleReturnToCenterImageView.setImageDrawable(getResources().getDrawable(R.drawable.btn_on));
        }
    }

    public void hdModeOnClick(View v) {
        // HD counts as on only when sharpness is exactly 2, and any other value counts as off. For
        // example, a stored sharpness of 0 shows btn_off, and a click sets it to 2 rather than 1.
        if (appSettings.getSharpness() == 2) {
            appSettings.setSharpness(1);
            hdModeImageView.setImageDrawable(getResources().getDrawable(R.drawable.btn_off));
        } else {
            appSettings.setSharpness(2);
            hdModeImageView.setImageDrawable(getResources().getDrawable(R.drawable.btn_on));
        }
    }

    public void aboutOnClick(View v) {

    }

    public void userGuideOnClick(View v) {

    }

    /**
     * Public, and it reads appSettings, so it may only run once appSettings is set and the layout
     * is inflated.
     */
    public void initViews() {
        isSelfieModeImageView = (ImageView) this.findViewById(R.id.isSelfieModeImageView);
        throttleIsRightImageView = (ImageView) this.findViewById(R.id.throttleIsRightImageView);
        hdModeImageView = (ImageView) this.findViewById(R.id.hdModeImageView);
        compassModeImageView = (ImageView) this.findViewById(R.id.compassModeImageView);
        videoModeImageView = (ImageView) this.findViewById(R.id.videoModeImageView);

        rollPitchValueSeekBar = (SeekBar) this.findViewById(R.id.rollPitchValueSeekBar);
        yawValueSeekBar = (SeekBar) this.findViewById(R.id.yawValueSeekBar);

        rollPitchValueTextView = (TextView) this.findViewById(R.id.rollPitchValueTextView);
        yawValueTextView = (TextView) this.findViewById(R.id.yawValueTextView);

        throttleReturnToCenterImageView = (ImageView) this.findViewById(R.id.throttleReturnToCenterModeImageView);

        // Each block below paints an icon from the stored value, using the same on/off rule as the
        // matching click handler; HD checks sharpness == 2.
        if (appSettings.isSelfieMode()) {
            isSelfieModeImageView.setImageDrawable(getResources().getDrawable(R.drawable.btn_on));
        } else {
            isSelfieModeImageView.setImageDrawable(getResources().getDrawable(R.drawable.btn_off));
        }

        if (appSettings.throttleIsRight()) {
            throttleIsRightImageView.setImageDrawable(getResources().getDrawable(R.drawable.btn_on));
        } else {
            throttleIsRightImageView.setImageDrawable(getResources().getDrawable(R.drawable.btn_off));
        }

        if (appSettings.isCompassMode()) {
            compassModeImageView.setImageDrawable(getResources().getDrawable(R.drawable.btn_on));
        } else {
            compassModeImageView.setImageDrawable(getResources().getDrawable(R.drawable.btn_off));
        }

        if (appSettings.isVideoMode()) {
            videoModeImageView.setImageDrawable(getResources().getDrawable(R.drawable.btn_on));
        } else {
            videoModeImageView.setImageDrawable(getResources().getDrawable(R.drawable.btn_off));
        }

        if (appSettings.getSharpness() == 2) {
            hdModeImageView.setImageDrawable(getResources().getDrawable(R.drawable.btn_on));
        } else {
            hdModeImageView.setImageDrawable(getResources().getDrawable(R.drawable.btn_off));
        }

        if (appSettings.isThrottleReturnToCenter()) {
            throttleReturnToCenterImageView.setImageDrawable(getResources().getDrawable(R.drawable.btn_on));
        } else {
            throttleReturnToCenterImageView.setImageDrawable(getResources().getDrawable(R.drawable.btn_off));
        }


        // Progress is set before the listeners are attached, so filling the slider here does not
        // write the value back through setRollPitchScale. SeekBar clamps progress to its range, so
        // a stored value above the layout's max shows the slider at max while the text still shows
        // the stored number.
        rollPitchValueSeekBar.setProgress(appSettings.getRollPitchScale());
        rollPitchValueTextView.setText(String.valueOf(appSettings.getRollPitchScale()));

        yawValueSeekBar.setProgress(appSettings.getYawScale());
        yawValueTextView.setText(String.valueOf(appSettings.getYawScale()));

        rollPitchValueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for every reported change, from the user or from code, because fromUser is
                // ignored. It saves at once, so the setting follows the drag with no separate save
                // step.
                rollPitchValueTextView.setText(String.valueOf(progress));
                appSettings.setRollPitchScale(progress);
            }
        });

        yawValueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same as the roll/pitch listener: the label and the yaw scale are both updated on
                // every reported progress.
                yawValueTextView.setText(String.valueOf(progress));
                appSettings.setYawScale(progress);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
