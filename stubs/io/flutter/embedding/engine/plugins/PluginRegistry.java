/*
 * Stands in for the plugin registry of Flutter's engine (io.flutter.embedding.engine.plugins):
 * add attaches a plugin with the engine's binding; removeAll detaches them, last added first.
 */
package io.flutter.embedding.engine.plugins;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class PluginRegistry {
    private final FlutterPlugin.FlutterPluginBinding binding;
    private final List<FlutterPlugin> plugins = new ArrayList<>();

    public PluginRegistry(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        this.binding = binding;
    }

    public void add(@NonNull FlutterPlugin plugin) {
        plugins.add(plugin);
        plugin.onAttachedToEngine(binding);
    }

    public void removeAll() {
        for (int i = plugins.size() - 1; i >= 0; i--) {
            plugins.remove(i).onDetachedFromEngine(binding);
        }
    }
}
