/*
 * Switches the camera flash on and off behind one lazily created shared instance, using one of two
 * ways chosen by the device manufacturer. On most devices it opens the camera, sets torch mode and
 * starts a preview, holding the camera until closed. On the manufacturer in MOTO it calls the
 * flashlight methods of a system hardware service found through reflection. On the camera path the
 * on state is only the mDefaultIsOpen flag, so it reflects only what this instance did, while the
 * service path asks the service.
 */
package com.dravinex.zqFlashlight;

import android.hardware.Camera;
import android.os.Build;
import android.os.IBinder;

import java.lang.reflect.Method;
import java.util.Locale;

    public class FlashControl {
        private static final String MOTO = "motorola";
        public static FlashControl flashControl = null;
        private String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.getDefault());
        private boolean mDefaultIsOpen = false;
        private Object mMotoFManager = null;
        private Camera mCamera = null;

        private FlashControl() throws Exception {
            System.out.println(manufacturer);
            // Both listed manufacturers get the service lookup here, but open, close and the state
            // query below take the service path only for MOTO.
            if (!manufacturer.equals(MOTO) && !manufacturer.equals("samsung")) {
                defaultInit();
            } else {
                motoInit();
            }
        }

        /**
         * Not synchronized; the first call builds the instance, and if the constructor throws
         * nothing is stored, so the next call tries again.
         */
        public static FlashControl getCtrl() throws Exception {
            if (FlashControl.flashControl == null) {
                FlashControl.flashControl = new FlashControl();
            }
            return FlashControl.flashControl;
        }

        public void openFlashlight() throws Exception {
            if (this.manufacturer.equals(MOTO)) {
                motoOpen();
            } else {
                defaultOpen();
            }
        }

        public void closeFlashlight() throws Exception {
            if (this.manufacturer.equals(MOTO)) {
                motoClose();
            } else {
                defaultClose();
            }
        }

        public boolean isFlashlightOpen() throws Exception {
            if (this.manufacturer.equals(MOTO)) {
                return motoIs();
            }
            return defaultIs();
        }

        public void defaultInit() {
        }

        public void defaultOpen() {
            mCamera = Camera.open();
            Camera.Parameters parameters = mCamera.getParameters();
            if (!mDefaultIsOpen) {
                try {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    mCamera.setParameters(parameters);
                    mCamera.startPreview();
                } catch (RuntimeException e) {
                    // Frees the camera when torch setup fails, so the flag stays false and a later
                    // call can open it again.
                    mCamera.release();
                    throw e;
                }
                mDefaultIsOpen = true;
            }
        }

        public void defaultClose() {
            // Does nothing unless this instance turned the torch on; release hands the camera
            // back, so the next open must call Camera.open again.
            if (mDefaultIsOpen) {
                Camera.Parameters parameters = mCamera.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                mCamera.setParameters(parameters);
                mCamera.stopPreview();
                mCamera.release();
                mDefaultIsOpen = false;
            }
        }

        public boolean defaultIs() {
            return mDefaultIsOpen;
        }

        private Object invokeMethod(String strMethod, Object[] args) throws Exception {
            Class<?> cls = mMotoFManager.getClass();
            Class[] param = null;
            if (args != null) {
                // Only called with null args here, which finds and invokes a no-argument method.
                param = new Class[]{args.getClass()};
            }
            Method method = cls.getMethod(strMethod, param);
            return method.invoke(mMotoFManager, args);
        }

        private Object invokeBooleanArgMethod(String strMethod, boolean value) throws Exception {
            Class<?> cls = mMotoFManager.getClass();
            // Looks up the method by name with a primitive boolean parameter and passes the value,
            // which is autoboxed for invoke.
            return cls.getMethod(strMethod, boolean.class).invoke(mMotoFManager, value);
        }

        // Looks up the hidden hardware service, which offers the flashlight switch on these devices.
        private void motoInit() throws Exception {
            Class<?> serviceManager = Class.forName("android.os.ServiceManager");
            Object hardwareBinder = serviceManager.getMethod("getService", String.class).invoke(null, "hardware");
            Class<?> stub = Class.forName("android.os.IHardwareService$Stub");
            Method asInterface = stub.getMethod("asInterface", IBinder.class);
            mMotoFManager = asInterface.invoke(null, hardwareBinder);
        }

        private void motoOpen() throws Exception {
            invokeBooleanArgMethod("setFlashlightEnabled", true);
        }

        private void motoClose() throws Exception {
            invokeBooleanArgMethod("setFlashlightEnabled", false);
        }

        private boolean motoIs() throws Exception {
            return (Boolean) invokeMethod("getFlashlightEnabled", null);
        }
    }
