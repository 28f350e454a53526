/*
 * Pulls telemetry values out of a nested status map. telemetryRoots flattens the top map and its
 * nested stats maps into an ordered list, and the *Any readers scan that list. Roots are scanned
 * outermost first and keys in argument order within each root, so a match in an earlier root beats
 * an earlier key in a later root. Only values of the matching Java type count, and strings are
 * never parsed here.
 */
package com.valnonix.moonlight.sdk;

import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;

public final class StreamAdaptivePolicyKt {
    static final Boolean booleanAny(List<? extends Map<?, ?>> roots, String... keys) {
        for (Map<?, ?> root : roots) {
            for (String key : keys) {
                Object value = root.get(key);
                // Only real Boolean values count; a string "true" is skipped.
                if (value instanceof Boolean) {
                    return (Boolean) value;
                }
            }
        }
        return null;
    }

    static final Double doubleAny(List<? extends Map<?, ?>> roots, String... keys) {
        Number numberAny = numberAny(roots, keys);
        if (numberAny != null) {
            return Double.valueOf(numberAny.doubleValue());
        }
        return null;
    }

    static final Integer intAny(List<? extends Map<?, ?>> roots, String... keys) {
        Number numberAny = numberAny(roots, keys);
        if (numberAny != null) {
            // Doubles are truncated toward zero, so 12.7 becomes 12.
            return Integer.valueOf(numberAny.intValue());
        }
        return null;
    }

    static final long longAny(List<? extends Map<?, ?>> roots, String... keys) {
        Number numberAny = numberAny(roots, keys);
        if (numberAny != null) {
            return numberAny.longValue();
        }
        // Unlike the other readers, a missing value gives 0 rather than null, so callers cannot
        // tell absent from zero.
        return 0L;
    }

    private static final Number numberAny(List<? extends Map<?, ?>> roots, String... keys) {
        for (Map<?, ?> root : roots) {
            for (String key : keys) {
                Object value = root.get(key);
                if (value instanceof Number) {
                    return (Number) value;
                }
            }
        }
        return null;
    }

    // Collects the maps that may carry telemetry values, searched in this order.
    static final List<Map<?, ?>> telemetryRoots(Map<String, ? extends Object> map) {
        Object data;
        // The top-level map always comes first. Nested values that are not maps are skipped, and a
        // nested video map is reached only through a stats map that is itself present.
        List roots = CollectionsKt.mutableListOf(new Map[]{map});
        Object videoValue = map.get("video");
        Map video = videoValue instanceof Map ? (Map) videoValue : null;
        if (video != null) {
            roots.add(video);
        }
        Object statsValue = map.get("performanceStats");
        Map stats = statsValue instanceof Map ? (Map) statsValue : null;
        if (stats != null) {
            roots.add(stats);
            Object statsVideoValue = stats.get("video");
            Map statsVideo = statsVideoValue instanceof Map ? (Map) statsVideoValue : null;
            if (statsVideo != null) {
                roots.add(statsVideo);
            }
        }
        Object lastResultValue = map.get("lastResult");
        Map lastResult = lastResultValue instanceof Map ? (Map) lastResultValue : null;
        if (lastResult != null) {
            data = lastResult.get("data");
        } else {
            data = null;
        }
        Map dataMap = data instanceof Map ? (Map) data : null;
        // Only lastResult.data.performanceStats and its video map are added; lastResult and data
        // themselves are never searched.
        Object resultStatsValue = dataMap != null ? dataMap.get("performanceStats") : null;
        Map resultStats = resultStatsValue instanceof Map ? (Map) resultStatsValue : null;
        Map resultStatsVideo = null;
        if (resultStats != null) {
            roots.add(resultStats);
            Object resultStatsVideoValue = resultStats.get("video");
            if (resultStatsVideoValue instanceof Map) {
                resultStatsVideo = (Map) resultStatsVideoValue;
            }
            if (resultStatsVideo != null) {
                roots.add(resultStatsVideo);
            }
        }
        return roots;
    }
}
