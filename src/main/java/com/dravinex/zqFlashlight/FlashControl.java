package com.dravinex.zqFlashlight;

import android.hardware.Camera;
import android.os.Build;
import android.os.IBinder;

import java.lang.reflect.Method;
import java.util.Locale;

    public class FlashControl {
        private static final String MOTO = "motorola";
        public static FlashControl flashControl = null;
        private String type = Build.MANUFACTURER.toString().toLowerCase(Locale.getDefault());
        private boolean mDefaultIsOpen = false;
        private Object mMotoFManager = null;
        private android.hardware.Camera mCamera = null;

        private FlashControl() throws java.lang.Exception {
            System.out.println(type);
            if (!type.equals(MOTO) && !type.equals("samsung")) {
                defaultInit();
            } else {
                motoInit();
            }
        }

        public static FlashControl getCtrl() throws Exception {
            if (FlashControl.flashControl == null) {
                FlashControl.flashControl = new FlashControl();
            }
            return FlashControl.flashControl;
        }

        public void openFlashlight() throws Exception {
            if (this.type.equals(MOTO)) {
                motoOpen();
            } else {
                defaultOpen();
            }
        }

        public void closeFlashlight() throws Exception {
            if (this.type.equals(MOTO)) {
                motoClose();
            } else {
                defaultClose();
            }
        }

        public boolean isFlashlightOpen() throws Exception {
            if (this.type.equals(MOTO)) {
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
                    mCamera.release();
                    throw e;
                }
                mDefaultIsOpen = true;
            }
        }

        public void defaultClose() {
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

        private java.lang.Object invokeMethod(java.lang.String strMethod, java.lang.Object[] args) throws java.lang.Exception {
            Class<?> cls = mMotoFManager.getClass();
            Class[] param = null;
            if (args != null) {
                param = new Class[]{args.getClass()};
            }
            Method method = cls.getMethod(strMethod, param);
            return method.invoke(mMotoFManager, args);
        }

        private Object invokeBooleanArgMethod(String strMethod, boolean value) throws Exception {
            Class<?> cls = mMotoFManager.getClass();
            Class[] param = new Class[1];
            param[0] = boolean.class;
            return cls.getMethod(strMethod, param).invoke(mMotoFManager, value);
        }

        // Looks up the hidden hardware service, which offers the flashlight switch on these devices.
        private void motoInit() throws java.lang.Exception {
            Class<?> serviceManager = Class.forName("android.os.ServiceManager");
            Object hardwareBinder = serviceManager.getMethod("getService", String.class).invoke(null, "hardware");
            Class<?> stub = Class.forName("android.os.IHardwareService$Stub");
            Method asInterface = stub.getMethod("asInterface", IBinder.class);
            mMotoFManager = asInterface.invoke(null, (IBinder) hardwareBinder);
        }

        private void motoOpen() throws Exception {
            invokeBooleanArgMethod("setFlashlightEnabled", true);
        }

        private void motoClose() throws Exception {
            invokeBooleanArgMethod("setFlashlightEnabled", false);
        }

        private boolean motoIs() throws Exception {
            Object[] obj = null;
            return ((Boolean) invokeMethod("getFlashlightEnabled", obj)).booleanValue();
        }
    }
