/*
 * Runs a camera video session through a native library and a TCP data connection, and controls the
 * camera's SD card recording and snapshots through CGI requests. start() runs initCamera and
 * loginReq on a worker thread, and the response handlers then chain the handshake: a good login
 * sends verifyReq, a good verify starts the keep-alive timer and videoStartReq, and a good video
 * start records dataConnectionID, sets isStarted, starts the display loop and, in modes 2 and 3,
 * opens the data socket. ReadRunnable parses framed packets from that socket and either queues
 * them for a drawing thread or draws them at once. All state is static and shared by these
 * threads, and stop() or the end of the stream tears it down through close().
 */
package com.melvotix.camera;

import android.content.Context;
import android.graphics.Bitmap;

import com.melvotix.elf_vrdrone.R;
import com.melvotix.utils.Paths;
import com.melvotix.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Camera {
    /**
     * Negative result codes. Of these, the shown code returns only TIMEOUT, from initCamera when
     * the native library failed to load.
     */
    public static int GET_SOCKET_FAILED = -1;
    public static int BIND_FAILED = -2;
    public static int LISTEN_FAILED = -3;
    public static int CONECT_FAILED = -4;
    public static int IS_SERVER = -5;
    public static int ACCEPT_FAILED = -6;
    public static int IS_CLIENT = -7;
    public static int NOT_CONNECT = -8;
    public static int TIMEOUT = -9;
    public static int CONNECT_STOPED = -10;

    /**
     * Listeners keyed by a caller-chosen id, always accessed under onDisplayLock. The display
     * thread calls every listener once per pass for as long as isStarted stays true.
     */
    private static HashMap<Integer, OnDisplayListener> onDisplayListeners = new HashMap<Integer, OnDisplayListener>();
    public static interface OnDisplayListener{
        public void onDisplay();
    }

    public static interface OnVideoStateChangedListener {
        public void onVideoStarted();
        public void onVideoStoped();
    }

    /**
     * Serializes the bodies of startVideo, stopVideo and changeVideoStatus. start() and stop() do
     * not take it themselves.
     */
    public static Lock statusLock = new ReentrantLock();

    private static Lock onDisplayLock = new ReentrantLock();

    private static Lock sdrecLock = new ReentrantLock();
    public static Lock localRecLock = new ReentrantLock();
    public static Lock sharedBitmapLock = new ReentrantLock();

    /**
     * The camera's address, used by start() and every CGI request.
     */
    public static String cameraAddress = "192.168.10.1";

    /**
     * Selects how frames are shown. In mode 2 the reader queues frames for a separate drawing
     * thread, and in mode 3 the reader draws each frame itself. Modes 0 and 1 open no data socket.
     * initCamera resets any value outside 0..3 to 2.
     */
    public static int displayMode = 2;
    /**
     * Passed to initH264Decoder when the display thread starts.
     */
    public static int width = 1280;
    public static int height = 720;

    // Little-endian 4 bytes to int
    static private int jbytesToInt(byte[] val)
    {
        // Example: bytes {0x10, 0x27, 0x00, 0x00} give 0x00002710 = 10000. If the high bit of
        // val[3] is set, the result is negative.
        return (((((val)[3] & 0xFF) << 24) & 0xFF000000) | ((((val)[2] & 0xFF) << 16) & 0x00FF0000) | ((((val)[1] & 0xFF) << 8) & 0x0000FF00) | ((((val)[0] & 0xFF) << 0) & 0x000000FF) );
    }

    // Reads picLen bytes after a leading zero byte; the buffer grows with the data actually received.
    static private byte[] readFrameData(InputStream in, int picLen) throws IOException
    {
        // The initial capacity is capped at 64 KiB + 1, so a large announced length reserves
        // memory only as bytes arrive. The result has picLen + 1 bytes with the payload starting
        // at index 1. A picLen of 0 yields {0}, and null means the stream ended early. Example:
        // picLen 20000 reads at most 8192, 8192 and then 3616 bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(picLen, 64 * 1024) + 1);
        out.write(0);
        byte[] chunk = new byte[8192];
        int remaining = picLen;
        while (remaining > 0) {
            int len = in.read(chunk, 0, Math.min(chunk.length, remaining));
            if (len < 0) {
                return null;
            }
            out.write(chunk, 0, len);
            remaining -= len;
        }
        return out.toByteArray();
    }

    /**
     * Set by onVideoStartResp. Cleared by stop(), by the reader when it exits, or by a failed data
     * connection. The reader and display loops run only while it is true.
     */
    public static boolean isStarted = false;

    /**
     * Makes a second start or stop request return -1 while one is in progress. It is a plain
     * static field, not a lock.
     */
    public static boolean videoStatusChanging = false;

    public static boolean recordIsStarted = false;

    /**
     * Decoding target for displayBitmap and the image that snapshot saves. It is assigned from
     * outside this class.
     */
    public static Bitmap sharedBitmap;
    /**
     * Set by sendSnapshotRequest and cleared right after the next drawn frame has been saved.
     */
    private static boolean snapshotRequest = false;

    private static Context cameraContext;


    private static OnVideoStateChangedListener videoStateChangedListener = null;

    private static Timer keepAliveTimer = null;

    /**
     * Data-connection socket and its streams, all nulled by close(). The mode-2 drawing thread
     * keeps looping until sc becomes null.
     */
    private static Socket sc = null;
    private static InputStream is = null;
    private static OutputStream os = null;
    private static String cameraIP = null;
    private static FrameBufQueue queue = null;
    /**
     * Id from the last accepted video-start response. -1 means no data connection, so close()
     * resetting it lets the next start be accepted.
     */
    private static int dataConnectionID = -1;

    public static void setOnVideoStateChangedListener(OnVideoStateChangedListener listener){
        videoStateChangedListener = listener;
    }

    /**
     * Stores addr so that onVideoStartResp can later open the data socket to the same host.
     * Returns TIMEOUT without calling native code when the library did not load.
     */
    public static int initCamera(String addr, int timeoutSec) {
        cameraIP = addr;

        if (displayMode > 3 || displayMode < 0) {
            displayMode = 2;
        }

        if (!libraryResult) {
            return TIMEOUT;
        }
        return init(addr, timeoutSec, displayMode);
    }

    private native static int init(String addr,int timeoutSec,int displayMode);

    /**
     * Cancels the keep-alive timer and closes the data socket, which ends the drawing thread's
     * loop and makes a blocked reader fail. Does nothing when the library did not load.
     */
    public static void close() {
        if (libraryResult) {
            if (keepAliveTimer != null) {
                keepAliveTimer.cancel();
                keepAliveTimer = null;
            }

            try {
                if (sc != null) {
                    sc.close();
                    sc = null;
                }
            }catch (IOException e) {
                e.printStackTrace();
            }
            is = null;
            os = null;
            dataConnectionID = -1;
        }
    }

    private native static byte[] intToBytes(int i);
    private native static byte[] getRequest(byte request, short len, byte[] data);
    private native static int bytesToInt(byte[] t);
    public native static void destroy();

    private native static int keepAliveReq();
    public native static int loginReq();
    private native static int verifyReq(String user, String password);
    private native static int videoStartReq();
    private native static int videoDataStartReq();
    public native static int displayBitmap(Bitmap bitmap,byte[] yuvData);
    private native static int videoEnd();
    public native static int paramsFetchReq();
    public native static int paramsSetReq(int type,int param);

    /**
     * Verification is sent only for a non-null cameraID with result 0. Any other response ends the
     * handshake silently.
     */
    public static void onLoginResp(int result, byte[] cameraID) {
        if (cameraID != null) {
            System.out.println("onLoginResp: cameraId=" + new String(cameraID) + " result=" + result);
            if (result == 0) {
                verifyReq("admin","");
            }
        }
    }

    public static void onVerifyResp(int result) {
        System.out.println("onVerifyResp: result=" + result);

        // The keep-alive first fires after 10 s and then every 60 s. The video start is requested
        // right after the timer is scheduled.
        if (result == 0) {
            keepAliveTimer = new Timer();
            keepAliveTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    keepAliveReq();
                }
            }, 10 * 1000, 60 * 1000);
            videoStartReq();
        }
    }

    /**
     * A repeated response with the current dataConnectionID is ignored, so it cannot start a
     * second display thread or data socket.
     */
    public static void onVideoStartResp(int result,int dataConnectionId) {
        System.out.println("onVideoStartResp: result="+result+" dataConnectionID="+dataConnectionId);
        if (result == 0) {
            if (dataConnectionID == dataConnectionId) {
                return;
            }

            dataConnectionID = dataConnectionId;

            isStarted = true;

            // The display thread starts before the data socket opens. Its loop depends only on
            // isStarted.
            startDisplay();

            // Mode 1, like mode 0, opens no data socket, so only the display thread runs.
            if (displayMode == 1) {

            } else if (displayMode == 2 || displayMode == 3) {
                videoTransmitInit(cameraIP, 5);
            }
        }
    }

    public static void onParamsFetchResp(int sharpness, int brightness, int contrast, int mode ,int rotation) {
        System.out.println("sharpness="+sharpness+" brightness="+brightness+" contrast="+contrast+" mode="+mode+" rotation="+rotation);
    }
    public static void onFrameParamsChanged(int w, int h) {
        System.out.printf("onFrameParamsChanged: width=%d height=%d\n",w, h);
        // Forwards the new frame size to VideoDisplayer.
        VideoDisplayer.onBitmapSize(w, h);
    }
    public static void onParamsChangedNotify(int width, int height, int fps) {
        System.out.println("width=" + width + " height=" + height + " fps=" + fps);
    }
    public static void onParamsSetOkNotify(int reqCode) {
        System.out.println("onParamsSetOkNotify");
    }

    public static void onMessage(String str) {
        if (str != null) {
            System.out.println(str);
        }
    }

    /**
     * Opens the data socket, sends the request carrying dataConnectionID, then starts the reader
     * and, in mode 2, the drawing thread. Returns -1 only when connect returns without connecting.
     * An IOException also returns 0, but it clears isStarted and closes the connection.
     */
    private static int videoTransmitInit(String addr, int timeoutSec) {
        int ret = 0;

        // The data connection uses TCP port 80 on the same host as the control session.
        SocketAddress acAddress = new InetSocketAddress(addr, 80);

        sc = new Socket();
        try {
            sc.connect(acAddress, timeoutSec * 1000);
            if (!sc.isConnected()) {
                sc.close();
                isStarted = false;
                System.out.println("data socket timeout");
                ret = -1;
            } else {

                is = sc.getInputStream();
                os = sc.getOutputStream();

                // The request body is dataConnectionID as encoded by the native intToBytes,
                // declared as 4 bytes long.
                byte[] request = getRequest((byte)86,(short)4,intToBytes(dataConnectionID));

                os.write(request);

                if (displayMode == 2) {
                    // Each connection gets a new, empty queue, so frames from an earlier session
                    // are not drawn.
                    queue = new FrameBufQueue();
                    System.gc();
                }

                // The reader is launched 100 ms later on a one-shot timer, which cancels its own
                // thread after starting the reader.
                Timer timer = new Timer();

                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        ReadRunnable readRunnable = new ReadRunnable();

                        new Thread(readRunnable).start();
                        timer.cancel();
                    }
                }, 100);


                if (displayMode == 2) {
                    // Drawing thread: polls the queue without waiting, so it keeps spinning while
                    // the queue is empty. A snapshot is taken right after a frame is drawn, so it
                    // captures that frame.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            while (sc != null) {
                                FrameBufQueue.FrameBuf picBuf = queue.getFrame();

                                if (sharedBitmap != null && picBuf != null) {
                                    displayBitmap(sharedBitmap, picBuf.buf);

                                    if (snapshotRequest) {
                                        Camera.snapshot(cameraContext);
                                        snapshotRequest = false;
                                    }

                                }

                            }
                        }
                    }).start();
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            // On failure the session is marked stopped and close() cancels the keep-alive and
            // resets the socket and dataConnectionID. The method still returns 0.
            isStarted = false;
            close();
            System.out.println("video data get failed");
        }

        return ret;
    }

    /**
     * Reads packets made of a 23-byte header, whose bytes 15..18 hold a little-endian length, then
     * a 14-byte block, then length - 14 bytes of picture data. Example: length 20014 gives picLen
     * 20000 and a 20001-byte frame buffer.
     */
    public static class ReadRunnable implements Runnable {
        @Override
        public void run() {


            byte[] head = new byte[23];

            // Start notifications are sent before the first read, so they fire even if the stream
            // ends at once.
            VideoDisplayer.onVideoStart();

            if (videoStateChangedListener != null) {
                videoStateChangedListener.onVideoStarted();
            }

            System.out.println("start");
            try {
                // Ends when isStarted is cleared, when close() nulls is, at end of stream, or when
                // the announced length is below 14.
                while (isStarted && is != null) {

                    int len = 0;
                    int offset = 0;
                    int surplus = 23;


                    // A single read may return fewer bytes than asked, so reading repeats until
                    // all 23 header bytes are in.
                    while (offset < 23) {
                        len = is.read(head, offset, surplus);
                        if (len < 0) {
                            break;
                        }

                        offset += len;
                        surplus -= len;
                    }

                    if (len < 0) {
                        break;
                    }

                    byte[] blength = new byte[4];
                    blength[0] = head[15];
                    blength[1] = head[16];
                    blength[2] = head[17];
                    blength[3] = head[18];

                    int dataLength = Camera.jbytesToInt(blength);

                    // A length below 14 cannot hold the fixed block, so it ends the stream. A
                    // length with its high bit set is negative and also stops here.
                    if (dataLength < 14) {
                        break;
                    }

                    byte[] temp = new byte[14];

                    len = 0;
                    offset = 0;
                    surplus = 14;

                    while (offset < 14) {
                        len = is.read(temp, offset, surplus);
                        if (len < 0) {
                            break;
                        }

                        offset += len;
                        surplus -= len;
                    }

                    if (len < 0) {
                        break;
                    }

                    // Only the first 4 bytes of the 14-byte block are kept, as the frame
                    // timestamp.
                    byte[] btime = new byte[4];
                    btime[0] = temp[0];
                    btime[1] = temp[1];
                    btime[2] = temp[2];
                    btime[3] = temp[3];

                    int picLen = dataLength - 14;
                    byte[] picData = Camera.readFrameData(is, picLen);

                    if (picData == null) {
                        break;
                    }

                    if (displayMode == 2) {
                        FrameBufQueue.FrameBuf frameBuf = new FrameBufQueue.FrameBuf();
                        frameBuf.buf = picData;
                        frameBuf.timestamp = btime;
                        // In mode 2 the drawing thread takes the frame from the queue.
                        queue.addFrame(frameBuf);
                    } else if (displayMode == 3) {

                        // In mode 3 decoding and drawing happen on this reader thread, so a slow
                        // draw delays the next read.
                        Camera.displayBitmap(sharedBitmap, picData);

                        if (snapshotRequest) {
                            Camera.snapshot(cameraContext);
                            snapshotRequest = false;
                        }
                    }


                }

                // Every normal exit clears isStarted and reports onVideoStoped: end of stream,
                // short length, or a cleared isStarted. When the camera ended the stream, stop()
                // did not run, so the socket, keep-alive timer and drawing thread are closed here.
                if (isStarted) {
                    close();
                }
                isStarted = false;

                if (videoStateChangedListener != null) {
                    videoStateChangedListener.onVideoStoped();
                }

            } catch (IOException e) {
                // When stop() closes the socket, the blocked read typically throws; isStarted is
                // already false then, so close() is not repeated here.
                if (isStarted) {
                    close();
                }
                isStarted = false;
                if (videoStateChangedListener != null) {
                    videoStateChangedListener.onVideoStoped();
                }
            }
        }
    }

    /**
     * Returns -2 without the library, -1 while a start or stop is in progress, otherwise 0. The
     * flag is cleared by start's worker thread, by stop(), or at once when there is nothing to do.
     */
    public static int startVideo() {
        if (!libraryResult) {
            return -2;
        }

        if (videoStatusChanging) {
            return -1;
        } else {
            videoStatusChanging = true;

            // The flag is set before the lock is taken. If start() goes ahead, the flag stays set
            // until start's worker thread has finished initCamera.
            statusLock.lock();

            if (!isStarted){
                start();
            } else {
                // Video is already running, so there is nothing to start and the flag is released
                // at once.
                videoStatusChanging = false;
            }

            statusLock.unlock();
        }

        return 0;
    }

    /**
     * Returns -1 if a start or stop is in progress, otherwise 0. stop() clears the flag itself
     * when it stops the video. There is no library check here, because stop() makes its own.
     */
    public static int stopVideo() {
        if (videoStatusChanging) {
            return -1;
        } else {
            videoStatusChanging = true;
            statusLock.lock();
            if (isStarted) {
                stop();
            } else {
                videoStatusChanging = false;
            }
            statusLock.unlock();
        }
        return 0;
    }

    /**
     * Toggles the video and returns the result of start() or stop(): 0 when it went ahead, -2
     * without the library, or -1 when busy or in a state that does not allow it.
     */
    public static int changeVideoStatus() {

        if (videoStatusChanging) {
            return -1;
        } else {
            int ret;
            videoStatusChanging = true;
            statusLock.lock();
            if (isStarted) {
                ret = stop();
            } else {
                ret = start();
            }
            // Only a start or stop that went ahead clears the flag itself.
            if (ret < 0) {
                videoStatusChanging = false;
            }
            statusLock.unlock();
            return ret;
        }
    }

    /**
     * Returns as soon as the worker thread is launched. Video starts only after the login, verify
     * and video-start responses all succeed.
     */
    public static int start() {

        if (!libraryResult) {
            return -2;
        }

        if (isStarted) {
            return -1;
        }


        new Thread(new Runnable() {
            @Override
            public void run() {

                // Always uses cameraAddress with a 5-second timeout.
                int camerainit = initCamera(cameraAddress, 5);

                // The flag is cleared whatever initCamera returned. A failed init leaves isStarted
                // false, so a later start may try again.
                videoStatusChanging = false;

                if (camerainit == 0) {
                    loginReq();
                }
            }
        }).start();

        return 0;
    }

    /**
     * When the id is already registered, the first listener is kept and the new one is ignored.
     */
    public static void addOnDisplayListener(int id,OnDisplayListener listener) {
        onDisplayLock.lock();
        if (!onDisplayListeners.containsKey(id)) {
            onDisplayListeners.put(id,listener);
        }
        onDisplayLock.unlock();
    }

    public static void removeOnDisplayListener(int id) {
        onDisplayLock.lock();
        if (onDisplayListeners.containsKey(id)) {
            onDisplayListeners.remove(id);
        }
        onDisplayLock.unlock();
    }

    /**
     * Initialises the decoder with width and height, then calls every listener in a loop with no
     * pause. onDisplayLock is held for each whole pass, so add and remove wait for the pass to
     * end.
     */
    private static void startDisplay() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int ret = initH264Decoder(width, height);

                if (ret == 0) {
                    while (isStarted) {

                        onDisplayLock.lock();

                        Set<Integer> keys = onDisplayListeners.keySet();

                        for (Iterator it = keys.iterator(); it.hasNext();) {
                            int id = (Integer) it.next();
                            OnDisplayListener listener = onDisplayListeners.get(id);
                            listener.onDisplay();
                        }

                        onDisplayLock.unlock();
                    }
                } else {
                    System.out.println("h264 init failed");
                }
            }
        }).start();
    }

    /**
     * Clears isStarted first so the reader and display loops exit. It then stops local recording,
     * frees the decoder and closes the socket. Returns -1 when video is not running.
     */
    public static int stop() {
        if (!libraryResult) {
            return -2;
        }
        if (!isStarted) {
            return -1;
        }
        isStarted = false;
        stopMp4Record();
        recordIsStarted = false;
        destroyH264Decoder();
        close();
        if (videoStateChangedListener != null) {
            videoStateChangedListener.onVideoStoped();
        }
        videoStatusChanging = false;
        return 0;
    }

    public native static int initH264Decoder(int width, int height);

    public native static int getVideoThumbnail(String path, Bitmap bitmap);

    public native static int display(Bitmap bitmap);

    public native static int startMp4Record(String fileName);
    public native static int stopMp4Record();

    public native static int startGetVideo(Bitmap bitmap);

    public native static void destroyH264Decoder();

    /**
     * Set by the static initializer. Every entry point that calls native code, except stopVideo,
     * checks it first.
     */
    public static boolean libraryResult = false;
    static {
        try {
            // On Android this loads libCamera.so. Catching Throwable, which includes
            // UnsatisfiedLinkError, keeps the class usable, and the native entry points then
            // report failure.
            System.loadLibrary("Camera");
            libraryResult = true;
        }  catch (Throwable e) {
            e.printStackTrace();
            libraryResult = false;
        }
    }

    /**
     * Synchronized on the class together with snapshot and changeRecordeStatus. Without video it
     * plays an error sound and shows a message. Otherwise it only raises the flag, and the
     * frame-drawing code takes the picture.
     */
    public synchronized static void sendSnapshotRequest(Context context) {
        cameraContext = context;
        if (!isStarted) {
            Utils.playSound(context, Paths.cachePath + "error.wav");
            Utils.showMessage(context, context.getResources().getString(R.string.please_connect_camera));

        } else {
            if (!snapshotRequest) {
                snapshotRequest = true;
            }
        }
    }

    /**
     * Called from the thread that has just drawn a frame. Saves sharedBitmap as a JPEG named by
     * local time with hyphens in place of colons, plays a shutter sound, and asks the camera to
     * save its own snapshot to its SD card.
     */
    private synchronized static void snapshot(Context context) {
        if (sharedBitmap == null) {
            return;
        }

        if(isStarted) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
            Date curDate = new Date(System.currentTimeMillis());
            String time = formatter.format(curDate);

            String fileName = Paths.picturePath + time + ".jpg";

            Utils.saveBitmapToJpeg(sharedBitmap, fileName);


            Utils.playSound(context, Paths.cachePath + "camera_click.ogg");

            snapshotToSd();
        }
    }

    /**
     * Toggles local MP4 recording. Returns 1 if now recording, 0 if now stopped, the native call's
     * result if it fails, and -1 without video. SD card recording is then toggled on its own
     * thread from the camera's reported state, not from recordIsStarted.
     */
    public synchronized static int changeRecordeStatus(Context context) {
        int ret = -1;
        if (isStarted) {

            localRecLock.lock();

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
            Date curDate = new Date(System.currentTimeMillis());
            String time = formatter.format(curDate);

            // The recording file name is built even when recording is being stopped, but only
            // startMp4Record uses it.
            String testFileName = Paths.videoPath + time + ".mp4";

            if (recordIsStarted) {
                ret = stopMp4Record();
            } else {
                ret = startMp4Record(testFileName);
            }
            if (ret == 0) {
                recordIsStarted = !recordIsStarted;
                ret = recordIsStarted ? 1 : 0;
            }

            Utils.playSound(context, Paths.cachePath + "VideoRecord.ogg");

            localRecLock.unlock();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int ret = changeSdRecord();

                    if (ret >= 0) {
                        System.out.println(ret == 1 ? "recording" : "record stoped");
                    } else {
                        System.out.println("record error");
                    }
                }
            }).start();

        } else {
            Utils.playSound(context, Paths.cachePath + "error.wav");
            Utils.showMessage(context, context.getResources().getString(R.string.please_connect_camera));
        }

        return ret;
    }

    /**
     * Returns 1 only when the status text holds a non-zero sdcardDetected value. The value starts
     * 3 characters after the key and runs to the next ';'. Example: the key at index 100 (14
     * characters) gives a value start of 117. A missing ';' or a non-numeric value throws.
     */
    public static int detectSdcard() {
        int ret = 0;
        String status = Utils.sendCgiCommand("http://" + cameraAddress + "/rec_action.cgi?op=status&user=admin&pwd=");

        if (status == null || status.length() == 0) {
            return ret;
        }

        if(status.contains("sdcardDetected")) {
            int len = "sdcardDetected".length();
            int t = status.indexOf("sdcardDetected");
            int start = t + len + 3;
            int end = status.indexOf(";", start);
            int detected = Integer.valueOf(status.substring(start, end));

            if (detected != 0) {
                ret = 1;
            }
        }

        return ret;
    }

    /**
     * Returns "---" when there is no reply or no card. Otherwise it returns the sdcardFreeSpace
     * text, parsed like the detected flag, with " MB" appended.
     */
    public static String getSdcardSpace() {
        String ret = "---";
        String status = Utils.sendCgiCommand("http://" + cameraAddress + "/rec_action.cgi?op=status&user=admin&pwd=");

        if (status == null || status.length() == 0) {
            return ret;
        }

        if (status.contains("sdcardDetected") && status.contains("sdcardFreeSpace")) {
            int len = "sdcardDetected".length();
            int t = status.indexOf("sdcardDetected");
            int start = t + len + 3;
            int end = status.indexOf(";", start);
            int detected = Integer.valueOf(status.substring(start, end));

            if (detected != 0) {
                len = "sdcardFreeSpace".length();
                t = status.indexOf("sdcardFreeSpace");
                start = t + len + 3;
                end = status.indexOf(";",start);

                String freeSpace = status.substring(start,end);

                ret = freeSpace + " MB";
            }
        }

        return ret;
    }

    /**
     * Returns -2 when there is no reply, no card or no recRuning key. Otherwise it returns
     * recRuning as an integer, which its callers read as 1 for recording.
     */
    public static int getSdRecordStatus() {
        int ret = -2;
        String status = Utils.sendCgiCommand("http://" + cameraAddress + "/rec_action.cgi?op=status&user=admin&pwd=");

        if (status == null || status.length() == 0) {
            return ret;
        }

        if (status.contains("sdcardDetected")) {
            int len = "sdcardDetected".length();
            int t = status.indexOf("sdcardDetected");
            int start = t + len + 3;
            int end = status.indexOf(";", start);
            int detected = Integer.valueOf(status.substring(start, end));

            if (detected != 0 && status.contains("recRuning")) {
                len = "recRuning".length();
                t = status.indexOf("recRuning");
                start = t + len + 3;
                end = status.indexOf(";",start);

                String recRun = status.substring(start,end);
                ret = Integer.valueOf(recRun);
            }
        }

        return ret;
    }

    /**
     * Sends the stop command only while the card is recording. Returns 0 once stopped, -1 when not
     * recording or when the reply lacks "ok", and -2 when the status is unavailable. sdrecLock
     * serializes this with changeSdRecord.
     */
    public static int stopSdRecord() {

        int ret = -1;

        sdrecLock.lock();

        int recRuning = getSdRecordStatus();

        if (recRuning >= 0) {
            String recStr = null;

            if (recRuning == 1) {
                recStr = Utils.sendCgiCommand("http://" + cameraAddress + "/rec_action.cgi?op=rec&vlu=0&user=admin&pwd=");
            }

            if (recStr != null && recStr.length() > 0 && recStr.contains("ok")) {
                if (recRuning == 1) {
                    ret = 0;
                } else {
                    ret = 1;
                }
            }
            sdrecLock.unlock();
            return ret;
        } else {
            sdrecLock.unlock();
            return recRuning;
        }
    }

    /**
     * Sends stop when recRuning is 1 and start otherwise. Returns 1 if started, 0 if stopped, -1
     * when the reply lacks "ok", and -2 when the status is unavailable.
     */
    public static int changeSdRecord() {

        int ret = -1;

        sdrecLock.lock();

        int recRuning = getSdRecordStatus();

        if (recRuning >= 0) {
            String recStr;

            if (recRuning == 1) {
                recStr = Utils.sendCgiCommand("http://" + cameraAddress + "/rec_action.cgi?op=rec&vlu=0&user=admin&pwd=");
            } else {
                recStr = Utils.sendCgiCommand("http://" + cameraAddress + "/rec_action.cgi?op=rec&vlu=8&user=admin&pwd=");
            }

            if (recStr != null && recStr.length() > 0 && recStr.contains("ok")) {
                if (recRuning == 1) {
                    ret = 0;
                } else {
                    ret = 1;
                }
            }
            sdrecLock.unlock();
            return ret;
        } else {
            sdrecLock.unlock();
            return recRuning;
        }
    }

    /**
     * The camera's reply is only printed, so the result is always 0.
     */
    public static int snapshotToSd() {
        int ret = 0;

        String snapshotToSdStr = Utils.sendCgiCommand("http://" + cameraAddress + "/rec_action.cgi?op=make_snapshot&user=admin&pwd=");

        System.out.println("snapshotToSdStr="+snapshotToSdStr);

        return ret;
    }
}
