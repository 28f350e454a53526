/*
 * Stands in for Flutter's FlutterEngine (io.flutter.embedding.engine). No Dart code runs: the
 * engine holds the in-memory messenger, the platform-view registry and the plugins, whose binding
 * also gets a texture registry; the calling side (tests, the start runner) plays the Dart app
 * through the getters.
 */
package io.flutter.embedding.engine;

import android.content.Context;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformViewRegistry;
import io.flutter.view.TextureRegistry;

public class FlutterEngine {
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();
    private final PlatformViewRegistry platformViewRegistry = new PlatformViewRegistry();
    private final PluginRegistry plugins;

    public FlutterEngine(@NonNull Context context) {
        plugins = new PluginRegistry(new FlutterPlugin.FlutterPluginBinding(
            context.getApplicationContext(), binaryMessenger, new TextureRegistry(), platformViewRegistry));
    }

    @NonNull
    public PluginRegistry getPlugins() {
        return plugins;
    }

    @NonNull
    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }

    @NonNull
    public PlatformViewRegistry getPlatformViewRegistry() {
        return platformViewRegistry;
    }

    /** Detaches every plugin. */
    public void destroy() {
        plugins.removeAll();
    }
}
