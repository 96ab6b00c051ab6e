/*
 * A SurfaceView that draws the frame bitmap held in Camera's static fields onto its surface. It
 * draws the frame once across the full width, or twice side by side in two halves. Surface
 * callbacks drive its life: creation registers a display listener with Camera, a size change
 * records the new size and paints the placeholder image, and destruction stops Camera, paints the
 * placeholder and unregisters. Every frame draw holds Camera.sharedBitmapLock, so onBitmapSize
 * cannot recycle the bitmap mid-draw, and holds displayModeLock, so the mode stays fixed for the
 * whole draw.
 */
package com.melvotix.camera;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.melvotix.elf_vrdrone.R;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class VideoDisplayer extends SurfaceView implements SurfaceHolder.Callback {
    
	/**
	 * Index into the table in onVideoStart: 1 selects 32.
	 */
	public static int sharpness = 1;
	
	public static int DISPLAY_MODE_ONE = 0;
	public static int DISPLAY_MODE_TWO = 1;
	
	private static Handler handler = new Handler();
    private boolean videoEnabled = false;
    /**
     * Default placeholder image, replaced by the styleable attribute at index 0 when one is set.
     */
    private int clearImageResid = R.drawable.line_green_blue;
    /**
     * Target size of every draw, kept equal to the surface size by surfaceChanged.
     */
    private int width = 1280;
    private int height = 720;
    private Context context;
    private SurfaceHolder sfh;
    private Matrix matrix;
    private int displayMode = DISPLAY_MODE_ONE;
    private Lock displayModeLock = new ReentrantLock();

    public VideoDisplayer(Context context) {
        this(context, null, 0);
    }

    public VideoDisplayer(Context context, AttributeSet as) {
        this(context, as, 0);
    }

    public VideoDisplayer(Context context, AttributeSet as, int defStyle) {
        super(context, as, defStyle);
        this.context = context;
        sfh = this.getHolder();
        sfh.addCallback(this);
        matrix = new Matrix();
        // The TypedArray must be recycled once read, which the next lines do.
        TypedArray mTypedArray = context.obtainStyledAttributes(as, R.styleable.VideoDisplay, defStyle, 0);
        clearImageResid = mTypedArray.getResourceId(0, R.drawable.line_green_blue);
        mTypedArray.recycle();
        // Gives Camera a 1280x720 bitmap before any frame arrives, unless one already exists.
        initSharedBitmap();
    }
    
    public void setDisplayMode(int mode) {
    	displayModeLock.lock();
    	displayMode = mode;
    	displayModeLock.unlock();
    }

    private void initSharedBitmap() {
        if (Camera.sharedBitmap == null) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // These fields only carry the size to createBitmap; nothing is decoded here.
            opts.outWidth = 1280;
            opts.outHeight = 720;
            Camera.sharedBitmapLock.lock();
            Camera.sharedBitmap = Bitmap.createBitmap(opts.outWidth, opts.outHeight, Bitmap.Config.ARGB_8888);
            Camera.sharedBitmapLock.unlock();
        }
    }

    /**
     * The videoEnabled guard keeps a second call from registering a second listener.
     */
    public void enableVideo() {
        if (videoEnabled == false) {
            // Keyed by hashCode so that disableVideo removes this same listener.
            Camera.addOnDisplayListener(hashCode(), new Camera.OnDisplayListener() {
            	
    			@Override
    			public void onDisplay() {
    				Camera.sharedBitmapLock.lock();
    				display(Camera.sharedBitmap);
    				Camera.sharedBitmapLock.unlock();
    			}
    		});
            
            videoEnabled = true;
        }
    }

    public void disableVideo() {
        if (videoEnabled == true) {
            Camera.removeOnDisplayListener(hashCode());
            videoEnabled = false;
        }
    }
    
    public void setBackground(int resid) {
    	this.setBackgroundResource(resid);
    }

    /**
     * Decodes the placeholder resource and sends it through the same scaling path as a video
     * frame.
     */
    public void clearImage() {
    	BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opts.outWidth = width;
        opts.outHeight = height;
    	Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), clearImageResid, opts);
        display(bitmap);
    }

    private void display(Bitmap bitmap) {
    	if (bitmap == null) {
    		return;
    	}
    	
    	// lockCanvas gives null when the surface isn't ready, and the frame is then skipped.
    	Canvas canvas = sfh.lockCanvas(null);
    	if (canvas == null) {
    		return;
    	}
    	
    	Paint paint = new Paint(); // 记录样式
    	paint.setAntiAlias(true);
    	paint.setStyle(Paint.Style.FILL);
    	
    	int bitmapWidth = bitmap.getWidth();
    	int bitmapHeight = bitmap.getHeight();
    	matrix.reset();
    	// Held from scaling through the second draw, so both halves use one mode.
    	displayModeLock.lock();
    	if (displayMode == DISPLAY_MODE_TWO) {
    		// Example: a 1280x720 surface and a 640x360 bitmap give scales of 1280/2/640 = 1.0 and
    		// 720/360 = 2.0 in this mode, and 2.0 and 2.0 in the other.
    		matrix.setScale((float) width / 2 / bitmapWidth, (float) height/ bitmapHeight);
    	} else {
    		matrix.setScale((float) width / bitmapWidth, (float) height/ bitmapHeight);
    	}
    	if (matrix == null || paint == null) {
    		displayModeLock.unlock();
    		return;
    	}
    	
    	canvas.drawBitmap(bitmap, matrix, paint);
    	if (displayMode == DISPLAY_MODE_TWO) {
    		// Shifts the copy that is already scaled to the right half, so it starts at x = 640
    		// for a 1280 width.
    		matrix.postTranslate(width / 2, 0);
    		canvas.drawBitmap(bitmap, matrix, paint);
    	}
    	
    	sfh.unlockCanvasAndPost(canvas);
    	displayModeLock.unlock();
    }

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The parameters shadow the fields, so this. is needed.
		this.width = width;
		this.height = height;
		clearImage();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		enableVideo();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Camera is stopped first, and the placeholder is painted while the surface can still take
		// a canvas. The listener is removed last.
		Camera.stop();
		clearImage();
		disableVideo();
	}
	
	/**
	 * Replaces the shared bitmap with one of the new frame size. The old bitmap is recycled under
	 * the lock so that no listener is drawing it at that moment.
	 */
	public static void onBitmapSize(int outwidth, int outheight) {
		Camera.sharedBitmapLock.lock();
		if (Camera.sharedBitmap != null) {
            Camera.sharedBitmap.recycle();
		}
        Camera.sharedBitmap = Bitmap.createBitmap(outwidth, outheight, Bitmap.Config.ARGB_8888);
        Camera.sharedBitmapLock.unlock();
	}
	
	public static void onVideoStart() {
		// The Handler was built with no Looper argument, so it runs this on the thread where the
		// class was first initialised, one second later.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				int[] sharpnesses = new int[]{8, 32, 64};
				// Passes 0 and the mapped sharpness value to Camera.
				Camera.paramsSetReq(0, sharpnesses[sharpness]);
			}
		}, 1000);
	}
}
