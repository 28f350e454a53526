/*
 * Connects a Flutter app to the Moonlight SDK bridge on Android, using the "moonlight_sdk/methods"
 * channel for calls and the "moonlight_sdk/events" channel for events. onAttachedToEngine builds
 * the bridge and wires everything around it: an SDK listener feeding an event dispatcher, a
 * texture controller, a video output coordinator, a platform surface view factory, a channel
 * handler, a game controller handler and a Wi-Fi latency lock manager. onMethodCall answers two
 * methods itself and passes all others to the channel handler. Listed input methods run on the
 * calling thread, and the rest run on a single background thread. Every reply and event is posted
 * back to the main looper. A static companion lets code outside the plugin forward key and motion
 * events to whichever plugin attached most recently.
 */
package com.valnonix.moonlight.flutter;

import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valnonix.moonlight.bridge.AndroidMoonlightBridgeFactory;
import com.valnonix.moonlight.bridge.EventSinkAdapter;
import com.valnonix.moonlight.bridge.HandlerMainThreadRunner;
import com.valnonix.moonlight.bridge.MethodCallAdapter;
import com.valnonix.moonlight.bridge.MethodResultAdapter;
import com.valnonix.moonlight.bridge.MoonlightBridge;
import com.valnonix.moonlight.bridge.MoonlightChannelHandler;
import com.valnonix.moonlight.bridge.MoonlightEventDispatcher;
import com.valnonix.moonlight.bridge.MoonlightFlutterController;
import com.valnonix.moonlight.bridge.SurfaceProducerCallbackAdapter;
import com.valnonix.moonlight.bridge.SurfaceProducerEntryAdapter;
import com.valnonix.moonlight.bridge.TextureRegistryAdapter;
import com.valnonix.moonlight.bridge.VideoOutputObserver;
import com.valnonix.moonlight.bridge.VideoOutputState;
import com.valnonix.moonlight.sdk.ClearState;
import com.valnonix.moonlight.sdk.ControllerLedListener;
import com.valnonix.moonlight.sdk.ControllerMotionStateListener;
import com.valnonix.moonlight.sdk.InputConfig;
import com.valnonix.moonlight.sdk.ListState;
import com.valnonix.moonlight.sdk.PairState;
import com.valnonix.moonlight.sdk.QuitState;
import com.valnonix.moonlight.sdk.SdkListener;
import com.valnonix.moonlight.sdk.StreamState;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformViewRegistry;
import io.flutter.view.TextureRegistry;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Acts as both the method call handler and the event stream handler for its two channels, so one
 * instance owns every piece that onAttachedToEngine builds and onDetachedFromEngine tears down.
 */
public final class MoonlightFlutterPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    @NonNull
    public static final Companion Companion = new Companion();

    /**
     * Set at the end of onAttachedToEngine and cleared on detach only if it still points at this
     * instance. It is volatile because the Companion reads it from whatever thread delivers input
     * events.
     */
    @Nullable
    private static volatile MoonlightFlutterPlugin activePlugin = null;

    // Input methods that are handled directly on the calling thread instead of the background executor.
    @NonNull
    private static final Set<String> DIRECT_INPUT_METHODS = SetsKt.setOf(new String[]{"dispatchInputEvent", "sendKeyEvent", "sendKeyboardInput", "sendUtf8Text", "sendMouseMove", "sendMousePosition", "sendMouseButton", "sendMouseScroll", "sendMouseHighResScroll", "sendMouseHScroll", "sendMouseHighResHScroll", "sendTouchpadEvent", "sendControllerInput", "sendControllerArrivalEvent", "sendControllerMotionEvent"});

    /**
     * Posts method results, SDK events and video output events onto the main looper, where the
     * Flutter channel objects are meant to be used.
     */
    @NonNull
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Having one worker thread means non-direct method calls run one at a time, in the order they
     * arrived. Direct input methods skip this queue, so a slow call here cannot hold them up.
     */
    @NonNull
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Created in onAttachedToEngine and released and nulled in onDetachedFromEngine. The game
     * controller handler reads it lazily through bridgeOf, so after detach it sees null.
     */
    @Nullable
    private MoonlightBridge bridge;

    private EventChannel eventChannel;

    /**
     * Set by onListen and cleared by onCancel and detach. Events posted while it is null are
     * dropped, not buffered.
     */
    @Nullable
    private EventChannel.EventSink eventSink;

    /**
     * Package-private, so the SDK listener callbacks, the Companion dispatch paths and the input
     * config updates all reach the same instance. Each of them checks it for null, because detach
     * clears it.
     */
    @Nullable
    AndroidGameControllerHandler gameControllerHandler;

    /**
     * Doubles as the readiness flag: onMethodCall answers "not_ready" while this is null.
     */
    @Nullable
    private MoonlightChannelHandler handler;

    private MethodChannel methodChannel;

    @Nullable
    private MoonlightSurfaceViewFactory surfaceViewFactory;

    @Nullable
    private MoonlightFlutterController textureController;

    @Nullable
    private MoonlightVideoOutputCoordinator videoOutputController;

    @Nullable
    AndroidWifiLatencyLockManager wifiLatencyLockManager;

    /**
     * Wraps a Flutter MethodCall in the bridge's MethodCallAdapter interface and forwards the
     * method name and arguments unchanged.
     */
    public static final class FlutterMethodCallAdapter implements MethodCallAdapter {

        @NonNull
        private final MethodCall call;

        public FlutterMethodCallAdapter(@NonNull MethodCall call) {
            this.call = call;
        }

        @Override
        @Nullable
        public Map<String, Object> getArguments() {
            Object arguments = this.call.arguments;
            // Any non-map argument, including a list or a bare value, is reported as null
            // arguments instead of failing on the cast.
            if (arguments instanceof Map) {
                return (Map) arguments;
            }
            return null;
        }

        @Override
        @NonNull
        public String getMethod() {
            return this.call.method;
        }
    }

    /**
     * Forwards results from whatever thread the channel handler replies on by posting them to the
     * main looper. Calls made on the executor thread still reach Flutter on the main thread.
     */
    public static final class FlutterResultAdapter implements MethodResultAdapter {

        @NonNull
        private final MethodChannel.Result result;

        @NonNull
        private final Handler mainHandler;

        public FlutterResultAdapter(@NonNull MethodChannel.Result result, @NonNull Handler mainHandler) {
            this.result = result;
            this.mainHandler = mainHandler;
        }

        @Override
        public void error(@NonNull String code, @NonNull String message, @Nullable Object details) {
            this.mainHandler.post(() -> {
                this.result.error(code, message, details);
            });
        }

        @Override
        public void success(@Nullable Object value) {
            this.mainHandler.post(() -> {
                this.result.success(value);
            });
        }
    }

    /**
     * Exposes a Flutter SurfaceProducer through the bridge's producer interface, so the texture
     * controller can get, size and release video surfaces without depending on Flutter types.
     */
    public static final class FlutterSurfaceProducerEntryAdapter implements SurfaceProducerEntryAdapter {

        @NonNull
        private final TextureRegistry.SurfaceProducer producer;

        public FlutterSurfaceProducerEntryAdapter(@NonNull TextureRegistry.SurfaceProducer producer) {
            this.producer = producer;
        }

        @Override
        public long getId() {
            return this.producer.id();
        }

        @Override
        public Surface getSurface() {
            return this.producer.getSurface();
        }

        @Override
        public void release() {
            this.producer.release();
        }

        @Override
        public void setCallback(@Nullable final SurfaceProducerCallbackAdapter adapter) {
            // A null adapter passes null to the producer, which clears any callback set earlier. A
            // non-null adapter gets a Flutter callback that forwards both surface lifecycle events
            // to it.
            this.producer.setCallback(adapter != null ? new TextureRegistry.SurfaceProducer.Callback() {
                @Override
                public void onSurfaceAvailable() {
                    adapter.onSurfaceAvailable();
                }

                @Override
                public void onSurfaceCleanup() {
                    adapter.onSurfaceCleanup();
                }
            } : null);
        }

        @Override
        public void setSize(int width, int height) {
            this.producer.setSize(width, height);
        }
    }

    /**
     * Each createSurfaceProducer call makes a new Flutter producer, and with it a new texture id,
     * wrapped in its own entry adapter.
     */
    public static final class FlutterTextureRegistryAdapter implements TextureRegistryAdapter {

        @NonNull
        private final TextureRegistry registry;

        public FlutterTextureRegistryAdapter(@NonNull TextureRegistry registry) {
            this.registry = registry;
        }

        @Override
        @NonNull
        public SurfaceProducerEntryAdapter createSurfaceProducer() {
            TextureRegistry.SurfaceProducer producer = this.registry.createSurfaceProducer();
            return new FlutterSurfaceProducerEntryAdapter(producer);
        }
    }

    /**
     * Carries a method name and an argument map built in Java, used when adaptMethodCall has to
     * swap in rewritten arguments.
     */
    public static final class SimpleMethodCallAdapter implements MethodCallAdapter {

        @NonNull
        private final String method;

        @Nullable
        private final Map<String, Object> arguments;

        public SimpleMethodCallAdapter(@NonNull String method, @Nullable Map<String, ? extends Object> arguments) {
            this.method = method;
            // An unchecked cast that narrows the wildcard map type so it can be returned as
            // Map<String, Object>.
            this.arguments = (Map<String, Object>) arguments;
        }

        @Override
        @Nullable
        public Map<String, Object> getArguments() {
            return this.arguments;
        }

        @Override
        @NonNull
        public String getMethod() {
            return this.method;
        }
    }

    // For "execute" calls with a stream action, adds the attached gamepad mask to the action's args.
    private final MethodCallAdapter adaptMethodCall(MethodCall call) {
        // Only "execute" calls can be rewritten. Any other method, or an execute call with no map
        // arguments or no string action, goes through the plain adapter unchanged.
        if (!Intrinsics.areEqual(call.method, "execute")) {
            return new FlutterMethodCallAdapter(call);
        }
        Object rawArgs = call.arguments;
        Map arguments = rawArgs instanceof Map ? (Map) rawArgs : null;
        if (arguments == null) {
            return new FlutterMethodCallAdapter(call);
        }
        Object rawAction = arguments.get("action");
        String action = rawAction instanceof String ? (String) rawAction : null;
        if (action == null) {
            return new FlutterMethodCallAdapter(call);
        }
        // The prefix test ignores case, so "streamStart" and "StreamStart" both match while
        // "listHosts" does not.
        if (!StringsKt.startsWith(action, "stream", true)) {
            return new FlutterMethodCallAdapter(call);
        }
        Object rawActionArgs = arguments.get("args");
        Map actionArgs = rawActionArgs instanceof Map ? (Map) rawActionArgs : null;
        // The action's args are copied into a mutable map, or replaced by an empty map when absent
        // or not a map, so the mask can be added without touching Flutter's argument object.
        Map mutableMap = actionArgs != null ? MapsKt.toMutableMap(actionArgs) : null;
        Map streamArgs = mutableMap == null ? new LinkedHashMap() : mutableMap;
        AndroidGameControllerHandler androidGameControllerHandler = this.gameControllerHandler;
        int mask = androidGameControllerHandler != null ? androidGameControllerHandler.attachedGamepadMask() : 0;
        // The mask is added only when it is positive and the caller has not set the key already.
        // For example, a mask of 3 with no caller key gives "attached-gamepad-mask": 3, while a
        // mask of 0 or a caller-supplied value leaves the args as they were.
        if (mask > 0 && !streamArgs.containsKey("attached-gamepad-mask")) {
            streamArgs.put("attached-gamepad-mask", Integer.valueOf(mask));
        }
        String originalMethod = call.method;
        // The rebuilt arguments hold only "action" and "args", so any other top-level keys in the
        // original call are left out of the adapted call.
        Map adaptedArgs = MapsKt.mapOf(new Pair[]{TuplesKt.to("action", action), TuplesKt.to("args", streamArgs)});
        return new SimpleMethodCallAdapter(originalMethod, adaptedArgs);
    }

    /**
     * Returns false when no controller handler exists, which tells the Companion caller that the
     * key event was not consumed here.
     */
    private final boolean handleGameControllerKeyEvent(KeyEvent event) {
        AndroidGameControllerHandler androidGameControllerHandler = this.gameControllerHandler;
        return androidGameControllerHandler != null && androidGameControllerHandler.handleKeyEvent(event);
    }

    private final boolean handleGameControllerMotionEvent(MotionEvent event) {
        AndroidGameControllerHandler androidGameControllerHandler = this.gameControllerHandler;
        return androidGameControllerHandler != null && androidGameControllerHandler.handleMotionEvent(event);
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        // The channel names must match what the Dart side uses. Both channels are registered
        // before the bridge exists, but calls that arrive early are answered "not_ready" because
        // handler is still null.
        this.methodChannel = new MethodChannel(binding.getBinaryMessenger(), "moonlight_sdk/methods");
        this.methodChannel.setMethodCallHandler(this);
        this.eventChannel = new EventChannel(binding.getBinaryMessenger(), "moonlight_sdk/events");
        this.eventChannel.setStreamHandler(this);
        // Event delivery hops to the main looper and reads eventSink only at that moment, so
        // events emitted before onListen or after onCancel are dropped.
        EventSinkAdapter eventSinkAdapter = new EventSinkAdapter() {
            @Override
            public void success(final Object value) {
                MoonlightFlutterPlugin.this.mainHandler.post(() -> {
                    EventChannel.EventSink eventSink = MoonlightFlutterPlugin.this.eventSink;
                    if (eventSink != null) {
                        eventSink.success(value);
                    }
                });
            }
        };
        final MoonlightEventDispatcher dispatcher = new MoonlightEventDispatcher(eventSinkAdapter);
        // The factory builds the bridge with two callbacks: an SdkListener that forwards every SDK
        // event to the dispatcher, and a VideoOutputObserver.
        AndroidMoonlightBridgeFactory factory = new AndroidMoonlightBridgeFactory(binding.getApplicationContext(), null);
        this.bridge = factory.create(new SdkListener() {
            @Override
            public void onClearState(ClearState state) {
                dispatcher.onClearState(state);
            }

            @Override
            public void onListState(ListState state) {
                dispatcher.onListState(state);
            }

            @Override
            public void onPairState(PairState state) {
                dispatcher.onPairState(state);
            }

            @Override
            public void onPairingPin(String host, String pin) {
                dispatcher.onPairingPin(host, pin);
            }

            @Override
            public void onQuitState(QuitState state) {
                dispatcher.onQuitState(state);
            }

            // Besides reporting the event, the end of a session turns off streaming mode in the
            // controller handler. onSessionStarted below turns it back on.
            @Override
            public void onSessionEnded(String reason) {
                dispatcher.onSessionEnded(reason);
                AndroidGameControllerHandler androidGameControllerHandler = MoonlightFlutterPlugin.this.gameControllerHandler;
                if (androidGameControllerHandler != null) {
                    androidGameControllerHandler.setStreamingActive(false);
                }
            }

            @Override
            public void onSessionStarted(String app) {
                dispatcher.onSessionStarted(app);
                AndroidGameControllerHandler androidGameControllerHandler = MoonlightFlutterPlugin.this.gameControllerHandler;
                if (androidGameControllerHandler != null) {
                    androidGameControllerHandler.setStreamingActive(true);
                }
            }

            @Override
            public void onStderr(String message) {
                dispatcher.onStderr(message);
            }

            @Override
            public void onStdout(String message) {
                dispatcher.onStdout(message);
            }

            // Every stream state goes to the Wi-Fi lock manager. Only FAILED, ENDED and IDLE turn
            // off controller streaming; no stream state turns it on, which is left to
            // onSessionStarted.
            @Override
            public void onStreamState(StreamState state) {
                dispatcher.onStreamState(state);
                AndroidWifiLatencyLockManager androidWifiLatencyLockManager = MoonlightFlutterPlugin.this.wifiLatencyLockManager;
                if (androidWifiLatencyLockManager != null) {
                    androidWifiLatencyLockManager.onStreamStateChanged(state);
                }
                if (state == StreamState.FAILED || state == StreamState.ENDED || state == StreamState.IDLE) {
                    AndroidGameControllerHandler androidGameControllerHandler = MoonlightFlutterPlugin.this.gameControllerHandler;
                    if (androidGameControllerHandler != null) {
                        androidGameControllerHandler.setStreamingActive(false);
                    }
                }
            }
        }, new VideoOutputObserver() {
            @Override
            public void onVideoOutputStateChanged(final VideoOutputState state) {
                MoonlightFlutterPlugin.this.mainHandler.post(() -> {
                    EventChannel.EventSink eventSink = MoonlightFlutterPlugin.this.eventSink;
                    if (eventSink != null) {
                        // Video output changes reach Dart as a map with "type" set to
                        // "video_output_state" and "payload" holding the state's own map form. The
                        // dispatcher is bypassed, but the same main-thread post and null-sink
                        // check still apply.
                        Map event = MapsKt.mapOf(new Pair[]{TuplesKt.to("type", "video_output_state"), TuplesKt.to("payload", state.toMap())});
                        eventSink.success(event);
                    }
                });
            }
        });
        HandlerMainThreadRunner mainThreadRunner = new HandlerMainThreadRunner(this.mainHandler);
        MoonlightBridge moonlightBridge = this.bridge;
        TextureRegistry textureRegistry = binding.getTextureRegistry();
        // The texture controller, the video output coordinator and the channel handler all share
        // this one bridge and main-thread runner. The surface view factory depends on the
        // coordinator, so the construction order here follows those dependencies.
        MoonlightFlutterController moonlightFlutterController = new MoonlightFlutterController(moonlightBridge, new FlutterTextureRegistryAdapter(textureRegistry), mainThreadRunner);
        this.textureController = moonlightFlutterController;
        MoonlightVideoOutputCoordinator coordinator = new MoonlightVideoOutputCoordinator(moonlightBridge, moonlightFlutterController, mainThreadRunner);
        this.videoOutputController = coordinator;
        MoonlightSurfaceViewFactory moonlightSurfaceViewFactory = new MoonlightSurfaceViewFactory(coordinator);
        this.surfaceViewFactory = moonlightSurfaceViewFactory;
        PlatformViewRegistry platformViewRegistry = binding.getPlatformViewRegistry();
        // Registering under the shared view type constant lets Dart create platform surface views
        // that render through the coordinator.
        platformViewRegistry.registerViewFactory(MoonlightSurfaceViewOutputKt.SURFACE_VIEW_TYPE, moonlightSurfaceViewFactory);
        this.handler = new MoonlightChannelHandler(moonlightBridge, coordinator);
        // Passing a provider instead of the bridge lets the controller handler see the current
        // field value, which becomes null once the plugin detaches.
        Function0<MoonlightBridge> bridgeProvider = () -> bridgeOf(this);
        AndroidGameControllerHandler androidGameControllerHandler = new AndroidGameControllerHandler(binding.getApplicationContext(), bridgeProvider);
        this.gameControllerHandler = androidGameControllerHandler;
        // Gives the controller handler the bridge's current input config at start-up. Later
        // setInputConfig calls update it again in onMethodCall.
        androidGameControllerHandler.setInputConfig(moonlightBridge.getInputConfig());
        this.wifiLatencyLockManager = new AndroidWifiLatencyLockManager(binding.getApplicationContext());
        // Controller motion and LED requests from the host are forwarded to the controller
        // handler, which is read on each call so a detached plugin ignores them.
        moonlightBridge.setControllerMotionStateListener(new ControllerMotionStateListener() {
            @Override
            public void onControllerMotionState(short controllerId, byte motionType, short motionValue) {
                AndroidGameControllerHandler controllerHandler = MoonlightFlutterPlugin.this.gameControllerHandler;
                if (controllerHandler != null) {
                    controllerHandler.handleControllerMotionState(controllerId, motionType, motionValue);
                }
            }
        });
        moonlightBridge.setControllerLedListener(new ControllerLedListener() {
            @Override
            public void onControllerLed(short controllerId, byte red, byte green, byte blue) {
                AndroidGameControllerHandler controllerHandler = MoonlightFlutterPlugin.this.gameControllerHandler;
                if (controllerHandler != null) {
                    controllerHandler.handleControllerLed(controllerId, red, green, blue);
                }
            }
        });
        // Published last, so the Companion never reaches a plugin whose controller handler has not
        // been built yet.
        activePlugin = this;
    }

    @Override
    public void onCancel(@Nullable Object arguments) {
        this.eventSink = null;
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        // Channel handlers are removed first so no new calls or listens arrive while the parts
        // below are being released.
        this.methodChannel.setMethodCallHandler(null);
        this.eventChannel.setStreamHandler(null);
        this.eventSink = null;
        MoonlightBridge moonlightBridge = this.bridge;
        if (moonlightBridge != null) {
            // Bridge listeners are cleared before the controller handler is released, so host
            // motion and LED callbacks no longer reach a handler being torn down.
            moonlightBridge.setControllerMotionStateListener(null);
            moonlightBridge.setControllerLedListener(null);
        }
        AndroidWifiLatencyLockManager latencyLockManager = this.wifiLatencyLockManager;
        if (latencyLockManager != null) {
            latencyLockManager.release();
            this.wifiLatencyLockManager = null;
        }
        AndroidGameControllerHandler controllerHandler = this.gameControllerHandler;
        if (controllerHandler != null) {
            controllerHandler.setStreamingActive(false);
            controllerHandler.release();
            this.gameControllerHandler = null;
        }
        this.surfaceViewFactory = null;
        MoonlightVideoOutputCoordinator moonlightVideoOutputCoordinator = this.videoOutputController;
        // Outputs are released while the bridge is still alive, and the bridge itself is released
        // only after everything that uses it has been cleared.
        if (moonlightVideoOutputCoordinator != null) {
            moonlightVideoOutputCoordinator.releaseAllOutputs();
        }
        this.videoOutputController = null;
        this.textureController = null;
        this.handler = null;
        if (moonlightBridge != null) {
            moonlightBridge.release();
        }
        this.bridge = null;
        // The identity check keeps a newer plugin instance, which may have attached already, from
        // losing its registration.
        if (activePlugin == this) {
            activePlugin = null;
        }
        // shutdown lets calls already queued finish, using the handler they captured, but rejects
        // new tasks. This instance therefore cannot run background calls again after detaching.
        this.executor.shutdown();
    }

    @Override
    public void onListen(@Nullable Object arguments, @NonNull EventChannel.EventSink events) {
        this.eventSink = events;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        MoonlightChannelHandler handler = this.handler;
        // A call that arrives before attach completes or after detach is answered right away on
        // the calling thread with "not_ready".
        if (handler == null) {
            result.error("not_ready", "Plugin not initialized", null);
            return;
        }
        // setInputConfig updates the local controller handler here and then falls through without
        // returning, so the same call is also forwarded to the channel handler below. Missing or
        // non-map arguments become an empty map before InputConfig.fromMap parses them.
        if (Intrinsics.areEqual(call.method, "setInputConfig")) {
            Object rawArgs = call.arguments;
            Map args = rawArgs instanceof Map ? (Map) rawArgs : null;
            if (args == null) {
                args = MapsKt.emptyMap();
            }
            AndroidGameControllerHandler controllerHandler = this.gameControllerHandler;
            if (controllerHandler != null) {
                controllerHandler.setInputConfig(InputConfig.Companion.fromMap(args));
            }
        }
        // This method is answered entirely in the plugin. A Boolean "enabled" is applied on the
        // main thread, since it changes surface views. A missing or non-Boolean value is answered
        // with "invalid_args".
        if (Intrinsics.areEqual(call.method, "setNativePointerInputEnabled")) {
            Object rawArgs = call.arguments;
            Map arguments = rawArgs instanceof Map ? (Map) rawArgs : null;
            Map args = arguments == null ? MapsKt.emptyMap() : arguments;
            Object rawEnabled = args.get("enabled");
            final Boolean enabled = rawEnabled instanceof Boolean ? (Boolean) rawEnabled : null;
            if (enabled != null) {
                final boolean enabledValue = enabled.booleanValue();
                this.mainHandler.post(() -> applyNativePointerInputEnabled(enabledValue, this, result));
                return;
            }
            result.error("invalid_args", "Missing enabled", null);
            return;
        }
        MethodCallAdapter adapter = adaptMethodCall(call);
        // Direct input methods run synchronously on the thread that delivered the call, while the
        // rest are queued on the executor. In both cases the result adapter posts the reply to the
        // main looper.
        if (DIRECT_INPUT_METHODS.contains(call.method)) {
            handler.onMethodCall(adapter, new FlutterResultAdapter(result, this.mainHandler));
        } else {
            this.executor.execute(() -> forwardMethodCall(adapter, this, handler, result));
        }
    }

    private static final MoonlightBridge bridgeOf(MoonlightFlutterPlugin plugin) {
        return plugin.bridge;
    }

    /**
     * Replies {"ok": true} even when no surface view factory exists, so the Dart side cannot tell
     * whether the flag was applied.
     */
    private static final void applyNativePointerInputEnabled(boolean enabled, MoonlightFlutterPlugin plugin, MethodChannel.Result result) {
        MoonlightSurfaceViewFactory moonlightSurfaceViewFactory = plugin.surfaceViewFactory;
        if (moonlightSurfaceViewFactory != null) {
            moonlightSurfaceViewFactory.updateNativeInputEnabled(enabled);
        }
        result.success(MapsKt.mapOf(TuplesKt.to("ok", Boolean.TRUE)));
    }

    /**
     * Runs on the executor thread, using the handler captured when the call arrived, not the
     * current field.
     */
    private static final void forwardMethodCall(MethodCallAdapter adapter, MoonlightFlutterPlugin plugin, MoonlightChannelHandler handler, MethodChannel.Result result) {
        handler.onMethodCall(adapter, new FlutterResultAdapter(result, plugin.mainHandler));
    }

    /**
     * Static entry points for code that receives Android key and motion events and cannot reach
     * the plugin instance. Each returns true only if an attached plugin's controller handler
     * consumed the event.
     */
    public static final class Companion {
        private Companion() {
        }

        public final boolean dispatchGameControllerKeyEvent(@NonNull KeyEvent event) {
            // The volatile field is read once into a local, so a detach running at the same time
            // cannot null it between the check and the call.
            MoonlightFlutterPlugin plugin = MoonlightFlutterPlugin.activePlugin;
            return plugin != null && plugin.handleGameControllerKeyEvent(event);
        }

        public final boolean dispatchGameControllerMotionEvent(@NonNull MotionEvent event) {
            MoonlightFlutterPlugin plugin = MoonlightFlutterPlugin.activePlugin;
            return plugin != null && plugin.handleGameControllerMotionEvent(event);
        }
    }
}
