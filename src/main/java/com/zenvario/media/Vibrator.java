package com.zenvario.media;

/**
 * Class for controlling vibration of the device.
 */
public class Vibrator {

    /**
     * Starts vibration of the device.
     *
     * @param ms             vibration length passed to the native layer
     */
    public static void vibrate(int ms) {
        a(ms);
    }


    private static native void a(int ms);

}
