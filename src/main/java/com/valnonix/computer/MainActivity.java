package com.valnonix.computer;

import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valnonix.moonlight.flutter.MoonlightFlutterPlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class MainActivity extends FlutterActivity {
    /** Run by StreamingKeepAliveService when the app's task is removed. */
    @Nullable
    public static Function0<Unit> onAppTaskRemovedCallback;

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        flutterEngine.getPlugins().add(new MoonlightFlutterPlugin());
        // The Flutter app keeps the app alive while it is connected, and hears when the task is removed.
        MethodChannel keepAlive = new MethodChannel(flutterEngine.getBinaryMessenger(), "com.valnonix.computer/keep_alive");
        keepAlive.setMethodCallHandler((call, result) -> {
            if (call.method.equals("start")) {
                StreamingKeepAliveService.Companion.start(this);
            } else if (call.method.equals("stop")) {
                StreamingKeepAliveService.Companion.stop(this);
            } else {
                result.notImplemented();
                return;
            }
            result.success(null);
        });
        onAppTaskRemovedCallback = () -> {
            keepAlive.invokeMethod("appTaskRemoved", null);
            return Unit.INSTANCE;
        };
    }

    /** Gamepad keys go to the plugin first; what it does not consume gets the activity's own handling. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return MoonlightFlutterPlugin.Companion.dispatchGameControllerKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return MoonlightFlutterPlugin.Companion.dispatchGameControllerMotionEvent(event) || super.dispatchGenericMotionEvent(event);
    }
}
