package com.valnonix.computer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;

import com.valnonix.moonlight.engine.DeviceDecoders;
import com.valnonix.moonlight.flutter.DartSide;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.platform.PlatformView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowSurfaceView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The start (README): runs MainActivity under Robolectric and plays the Flutter app from the
 * script -Dscript=FILE, one JSON object a line: {"method": M, "arguments": A} calls M on
 * moonlight_sdk/methods (or on "channel"); {"action": "surface_view", "width": W, "height": H} creates the
 * moonlight_sdk/surface_view platform view (creation params "args") and gives it a surface;
 * {"action": "key", "key": "KEYCODE_BUTTON_A"} (down and up; "state": "down" or "up" for one) and
 * {"action": "motion", "axes": {"AXIS_X": 0.5}} come from the gamepad through the activity;
 * {"action": "wait", "ms": N}; {"action": "task_removed"} removes the app's task from its running
 * services. Prints each reply, each event, each call on the Dart side and whether the activity's
 * handling consumed a gamepad event. As the system would, a service the app starts is created and
 * given its start command; it is printed when it enters the foreground and when it stops.
 * The phone's H.264 decoder and a gamepad are declared first; the host's LED and motion requests
 * reach the gamepad's light and accelerometer (GamepadHardware).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceDecoders.RenderingCodec.class, GamepadHardware.class})
public class ScriptRun {
    public static final int GAMEPAD_ID = 7;

    /** An Xbox-type pad with sticks, triggers, a hat, an accelerometer and an RGB light (GamepadHardware). */
    public static void declareGamepad(int id) {
        InputDevice.Builder b = new InputDevice.Builder().setId(id).setName("Gamepad " + id)
            .setVendorId(0x045e).setProductId(0x02ea).setExternal(true).setHasSensor(true)
            .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK);
        for (int axis : new int[]{MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ,
                MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y}) {
            b.addMotionRange(axis, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0f, 0f, 0f);
        }
        b.addMotionRange(MotionEvent.AXIS_LTRIGGER, InputDevice.SOURCE_JOYSTICK, 0f, 1f, 0f, 0f, 0f);
        b.addMotionRange(MotionEvent.AXIS_RTRIGGER, InputDevice.SOURCE_JOYSTICK, 0f, 1f, 0f, 0f, 0f);
        InputManager im = (InputManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_SERVICE);
        shadowOf(im).addInputDevice(b.build());
        shadowOf(im).addInputDeviceKeys(id, new int[]{KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B,
            KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1,
            KeyEvent.KEYCODE_BUTTON_START, KeyEvent.KEYCODE_BUTTON_SELECT});
    }

    /** The key's actions (down, up) from the gamepad through the activity. */
    public static boolean sendKey(MainActivity activity, int keyCode, int... actions) {
        long now = SystemClock.uptimeMillis();
        boolean consumed = true;
        for (int action : actions) {
            consumed &= activity.dispatchKeyEvent(new KeyEvent(now, now, action, keyCode, 0, 0, GAMEPAD_ID, 0, 0, InputDevice.SOURCE_GAMEPAD));
        }
        return consumed;
    }

    /** One joystick motion from the gamepad through the activity. */
    public static boolean moveAxes(MainActivity activity, Map<Integer, Float> axes) {
        MotionEvent.PointerProperties props = new MotionEvent.PointerProperties();
        props.toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        axes.forEach(coords::setAxisValue);
        long now = SystemClock.uptimeMillis();
        return activity.dispatchGenericMotionEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1,
            new MotionEvent.PointerProperties[]{props}, new MotionEvent.PointerCoords[]{coords}, 0, 0, 1f, 1f,
            GAMEPAD_ID, 0, InputDevice.SOURCE_JOYSTICK, 0));
    }

    /** Creates the surface view and hands its holder callbacks a real surface of width x height. */
    public static PlatformView showSurfaceView(FlutterEngine engine, MainActivity activity, Object args, int width, int height) {
        PlatformView view = engine.getPlatformViewRegistry().createView("moonlight_sdk/surface_view", activity, 1, args);
        SurfaceTexture texture = new SurfaceTexture(false);
        texture.setDefaultBufferSize(width, height);
        Surface surface = new Surface(texture);
        ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override public Surface getSurface() { return surface; }
            @Override public Rect getSurfaceFrame() { return new Rect(0, 0, width, height); }
        };
        for (SurfaceHolder.Callback callback : shadowOf((android.view.SurfaceView) view.getView()).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, width, height);
        }
        return view;
    }

    private final Map<ComponentName, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int startId;

    /** Hands each service start the app made to its service, created first if it is not running. */
    private void deliverServiceStarts() throws ClassNotFoundException {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            ServiceController<? extends Service> service = services.get(intent.getComponent());
            if (service == null) {
                service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create();
                services.put(intent.getComponent(), service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
            report(intent.getComponent());
        }
    }

    /** Prints a service's foreground notification, or its stop (and destroys it). */
    private void report(ComponentName name) {
        ShadowService service = shadowOf(services.get(name).get());
        if (service.isStoppedBySelf()) {
            System.out.println("service " + name.getClassName() + " stopped");
            services.remove(name).destroy();
        } else if (service.getLastForegroundNotification() != null && !service.isForegroundStopped()) {
            System.out.println("service " + name.getClassName() + " in the foreground, notification channel "
                + service.getLastForegroundNotification().getChannelId());
        }
    }

    static Object toJava(Object json) {
        if (json instanceof JSONObject o) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(o.opt(key)));
            }
            return map;
        }
        if (json instanceof JSONArray a) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) list.add(toJava(a.opt(i)));
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }

    static String show(Object value) {
        return value instanceof DartSide.Error ? value.toString() : String.valueOf(JSONObject.wrap(value));
    }

    @Test
    public void run() throws Exception {
        DeviceDecoders.declareH264Decoder();
        declareGamepad(GAMEPAD_ID);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        FlutterEngine engine = activity.getFlutterEngine();
        DartSide dart = new DartSide(engine.getBinaryMessenger(), event -> System.out.println("event " + show(event)));
        String keepAlive = "com.valnonix.computer/keep_alive";
        engine.getBinaryMessenger().setDartMethodCallHandler(keepAlive,
            (call, result) -> System.out.println("dart " + keepAlive + " " + call.method + " " + show(call.arguments)));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            JSONObject step = new JSONObject(line);
            System.out.println("> " + line);
            String action = step.optString("action");
            if (step.has("method")) {
                String method = step.getString("method");
                Object reply = dart.call(step.optString("channel", "moonlight_sdk/methods"), method, toJava(step.opt("arguments")));
                System.out.println("reply " + method + " " + show(reply));
            } else if (action.equals("surface_view")) {
                showSurfaceView(engine, activity, toJava(step.opt("args")), step.optInt("width", 1280), step.optInt("height", 720));
            } else if (action.equals("key")) {
                String state = step.optString("state");
                System.out.println("consumed " + sendKey(activity, KeyEvent.keyCodeFromString(step.getString("key")), state.equals("up") ? new int[]{KeyEvent.ACTION_UP}
                    : state.equals("down") ? new int[]{KeyEvent.ACTION_DOWN} : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}));
            } else if (action.equals("motion")) {
                Map<Integer, Float> axes = new LinkedHashMap<>();
                JSONObject given = step.getJSONObject("axes");
                for (Iterator<String> keys = given.keys(); keys.hasNext(); ) {
                    String axis = keys.next();
                    axes.put(MotionEvent.axisFromString(axis), (float) given.getDouble(axis));
                }
                System.out.println("consumed " + moveAxes(activity, axes));
            } else if (action.equals("wait")) {
                DartSide.pause(step.getLong("ms"));
            } else if (action.equals("task_removed")) {
                for (ComponentName name : new ArrayList<>(services.keySet())) {
                    services.get(name).get().onTaskRemoved(null);
                    report(name);
                }
            } else {
                throw new IllegalArgumentException("Unknown step: " + line);
            }
            deliverServiceStarts();
        }
        DartSide.pause(200);
        controller.pause().stop().destroy();
    }
}
