package com.valnonix.computer;

import android.hardware.Sensor;
import android.hardware.input.InputManagerGlobal;
import android.hardware.input.InputSensorInfo;
import android.hardware.lights.Light;
import android.hardware.lights.LightsRequest;
import android.os.IBinder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputManagerGlobal;

/**
 * The declared gamepads' own sensors and lights under Robolectric, as the input service reports
 * them to InputDevice.getSensorManager() and getLightsManager(): a device that has sensors has an
 * accelerometer, and every device has one RGB light, whose requested colours are kept in colors.
 * Readings are sent with ShadowSensorManager.sendSensorEventToListeners.
 * Use with {@code @Config(shadows = GamepadHardware.class)}.
 */
@Implements(value = InputManagerGlobal.class, minSdk = 34, isInAndroidSdk = false)
public class GamepadHardware extends ShadowInputManagerGlobal {
    public final List<Integer> colors = new CopyOnWriteArrayList<>();

    public static GamepadHardware get() {
        return Shadow.extract(InputManagerGlobal.getInstance());
    }

    @Implementation
    protected InputSensorInfo[] getSensorList(int deviceId) {
        return new InputSensorInfo[]{new InputSensorInfo("Accelerometer", "Gamepad", 1, 1, Sensor.TYPE_ACCELEROMETER,
            78f, 0.01f, 1f, 0, 0, 0, Sensor.STRING_TYPE_ACCELEROMETER, "", 0, 0, deviceId)};
    }

    @Implementation
    protected List<Light> getLights(int deviceId) {
        return List.of(new Light(1, "RGB", 0, Light.LIGHT_TYPE_INPUT, Light.LIGHT_CAPABILITY_COLOR_RGB));
    }

    @Implementation
    protected void requestLights(int deviceId, LightsRequest request, IBinder token) {
        request.getLightStates().forEach(state -> colors.add(state.getColor()));
    }
}
