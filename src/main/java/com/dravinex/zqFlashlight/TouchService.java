/*
 * Keeps a draggable floating button above other windows, including the lock screen; its image
 * shows whether the flash is on and a tap toggles it. Starting the service registers a
 * screen-event receiver and adds the button once, using the layout object shared through App. The
 * button stays hidden until setVisibility shows it, and a static reference lets other code reach
 * the running instance. Touch handling tells drags from taps: a drag moves the window, while a tap
 * swaps the image at once and then toggles the flash on a worker thread, which afterwards
 * broadcasts MainActivity.ACTION_SWITCH.
 */
package com.dravinex.zqFlashlight;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.dravinex.zqFlashlight.activity.MainActivity;

    public class TouchService extends Service implements View.OnTouchListener {
        private static final String TAG = "TouchService";
        /**
         * Set in the constructor, so it refers to the latest instance created and stays set after
         * destruction.
         */
        private static TouchService self;
        private float density;
        FlashControl flashCtrl;
        /**
         * Raw screen coordinates of the last press, compared with the release point to decide
         * whether the touch was a tap.
         */
        private float mDownClickX;
        private float mDownClickY;
        /**
         * Press point within the button itself, subtracted while dragging so the button keeps its
         * offset under the finger.
         */
        private float mDownTouchX;
        private float mDownTouchY;
        ScreenActionReceiver receiver;
        private ImageButton touchView;
        private WindowManager wmTouch = null;
        private WindowManager.LayoutParams lpTouch = null;

        public TouchService() {
            self = this;
        }

        public static TouchService getSelf() {
            return self;
        }

        public IBinder onBind(Intent intent) {
            return null;
        }

        public void onDestroy() {
            super.onDestroy();
            // Assumes onStart ran; removing the view and unregistering need the objects it
            // created.
            this.wmTouch.removeView(this.touchView);
            this.receiver.unRegisterScreenActionReceiver(this);
        }

        public void onStart(Intent intent, int startId) {
            this.receiver = new ScreenActionReceiver();
            this.receiver.registerScreenActionReceiver(this);
            this.density = getResources().getDisplayMetrics().density;
            initTouch();
            // The button starts hidden; this call also refreshes its image from the current flash
            // state.
            setVisibility(View.GONE);
        }

        private void initTouch() {
            // Runs once per service instance; later starts reuse the view already added.
            if (this.touchView == null) {
                this.touchView = new ImageButton(this);
                initTouchState();
                this.wmTouch = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                this.lpTouch = App.getTouchParams();
                this.lpTouch.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                this.lpTouch.flags = this.lpTouch.flags | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                this.lpTouch.gravity = Gravity.LEFT | Gravity.TOP;
                this.lpTouch.x = 0;
                // Starts a third of the way down the screen, e.g. 640 px on a 1920 px tall
                // display.
                this.lpTouch.y = getResources().getDisplayMetrics().heightPixels / 3;
                this.lpTouch.width = WindowManager.LayoutParams.WRAP_CONTENT;
                this.lpTouch.height = WindowManager.LayoutParams.WRAP_CONTENT;
                this.lpTouch.format = PixelFormat.RGBA_8888;
                this.wmTouch.addView(this.touchView, this.lpTouch);
                this.touchView.setOnTouchListener(this);
            }
        }

        private void invalidate() {
            this.wmTouch.updateViewLayout(this.touchView, this.lpTouch);
        }

        /**
         * Any failure getting or querying the flash control leaves the current image as it was.
         */
        public void initTouchState() {
            try {
                this.flashCtrl = FlashControl.getCtrl();
                if (this.flashCtrl.isFlashlightOpen()) {
                    this.touchView.setBackgroundResource(R.drawable.screen_lock_btn_on);
                    return;
                }
                this.touchView.setBackgroundResource(R.drawable.screen_lock_btn_off);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void setVisibility(int visibility) {
            initTouchState();
            this.touchView.setVisibility(visibility);
            invalidate();
        }

        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    this.mDownTouchX = event.getX();
                    this.mDownTouchY = event.getY();
                    this.mDownClickX = event.getRawX();
                    this.mDownClickY = event.getRawY();
                    break;
                case MotionEvent.ACTION_UP: {
                    // dx and dy are the finger's total travel in raw pixels; the tap limit below
                    // is 15 dp, so at density 2.0 both must be within 30 px.
                    float dx = event.getRawX() - this.mDownClickX;
                    float dy = event.getRawY() - this.mDownClickY;
                    // Only a touch that barely moved counts as a click
                    if (Math.abs(dx) <= this.density * 15.0F && Math.abs(dy) <= this.density * 15.0F) {
                        try {
                            this.flashCtrl = FlashControl.getCtrl();
                            Log.i(TAG, "flashlight turn " + (this.flashCtrl.isFlashlightOpen() ? "off" : "on"));
                            // The image is set to the state the toggle will produce before the
                            // worker thread actually switches the flash.
                            if (this.flashCtrl.isFlashlightOpen()) {
                                this.touchView.setBackgroundResource(R.drawable.screen_lock_btn_off);
                            } else {
                                this.touchView.setBackgroundResource(R.drawable.screen_lock_btn_on);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        invalidate();
                        onClick(this.touchView);
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    float x = event.getRawX() - this.mDownTouchX;
                    // Window y is measured below the status bar, so its height is taken off the
                    // raw screen y; e.g. raw y 500, status bar 50 and a press 20 px into the
                    // button give y 430.
                    float y = event.getRawY() - App.getStatusBarHigh(this) - this.mDownTouchY;
                    this.lpTouch.x = (int) x;
                    this.lpTouch.y = (int) y;
                    invalidate();
                    break;
                }
                default:
                    break;
            }
            // Consuming every event keeps the moves and the release coming to this listener.
            return true;
        }

        public void onClick(View view) {
            // Camera and service calls run off the main thread; the broadcast is sent only if the
            // toggle did not throw.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        TouchService.this.flashCtrl = FlashControl.getCtrl();
                        Log.i(TouchService.TAG, "flashlight turn " + (TouchService.this.flashCtrl.isFlashlightOpen() ? "off" : "on"));
                        if (TouchService.this.flashCtrl.isFlashlightOpen()) {
                            TouchService.this.flashCtrl.closeFlashlight();
                        }else {
                            TouchService.this.flashCtrl.openFlashlight();
                        }
                        Intent switchIntent = new Intent();
                        switchIntent.setAction(MainActivity.ACTION_SWITCH);
                        TouchService.this.sendBroadcast(switchIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }
