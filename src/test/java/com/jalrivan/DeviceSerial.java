package com.jalrivan;

import android.os.Build;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

/**
 * Gives Robolectric's device a serial number before each App is created: it has neither a serial
 * nor an ANDROID_ID, and U.readDeviceId needs one of them, as on a phone.
 */
public class DeviceSerial implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "robolectric-device");
    }
}
