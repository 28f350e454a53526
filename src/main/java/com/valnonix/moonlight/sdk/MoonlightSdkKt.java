/*
 * Reads loosely typed control payloads into a StreamAdaptiveDecision and decides what applying one
 * takes. adaptiveControlsPayload picks which map holds the controls. toAdaptiveDecision reads each
 * field through tolerant helpers that fall back to defaults instead of failing, and it fills
 * missing targets from the current StreamOptions so they equal the running settings.
 * requiresSessionRestart then compares those targets with the options, while
 * requiresRuntimeControl looks only at the jitter buffer, IDR and stale-frame flags.
 * defaultNetworkQos supplies a fixed QoS map, and no mutable state is shared between these
 * methods.
 */
package com.valnonix.moonlight.sdk;

import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import kotlin.TuplesKt;
import kotlin.Pair;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

public final class MoonlightSdkKt {
    static final int CLI_DOCUMENTED_SUDOVDA_MAX_FPS = 500;
    static final int CLI_WARNING_MIN_FPS = 10;

    /**
     * Looks in a fixed order: a Map under "decision", then one under "adaptiveDecision", then the
     * payload itself, and returns null if none applies. Any Map value wins even when empty, so
     * {decision: {}, requestIdr: true} yields an empty map and the top-level key is ignored.
     */
    static final Map<String, Object> adaptiveControlsPayload(Map<String, ? extends Object> payload) {
        Map<String, Object> decisionMap = asStringKeyedMap(payload.get("decision"));
        if (decisionMap != null) {
            return decisionMap;
        }
        Map<String, Object> adaptiveDecisionMap = asStringKeyedMap(payload.get("adaptiveDecision"));
        if (adaptiveDecisionMap != null) {
            return adaptiveDecisionMap;
        }
        // The payload itself qualifies only when one of the six runtime-control keys is present,
        // so {targetFps: 30} alone yields null.
        if (hasRuntimeControlKeys(payload)) {
            return (Map<String, Object>) payload;
        }
        return null;
    }

    /**
     * Returns null for anything that is not a Map. Otherwise it returns a new map of the
     * String-keyed entries, which is empty but not null for an empty source.
     */
    private static final Map<String, Object> asStringKeyedMap(Object value) {
        Map map = value instanceof Map ? (Map) value : null;
        if (map == null) {
            return null;
        }
        Iterable iterable = map.entrySet();
        Collection arrayList = new ArrayList();
        for (Object obj : iterable) {
            Object key = ((Map.Entry) obj).getKey();
            Object entryValue = ((Map.Entry) obj).getValue();
            Pair pair = null;
            // Entries whose key is not a String are dropped.
            if (key instanceof String) {
                pair = TuplesKt.to((String) key, entryValue);
            }
            if (pair != null) {
                arrayList.add(pair);
            }
        }
        return MapsKt.toMap(arrayList);
    }

    /**
     * The first key in list order that is present decides, even if its value cannot be read. For
     * example, requestIdr = "maybe" yields defaultValue and requestIDR is never consulted.
     */
    private static final boolean boolAny(Map<String, ? extends Object> map, List<String> keys, boolean defaultValue) {
        Object obj;
        Iterator it = keys.iterator();
        while (true) {
            if (it.hasNext()) {
                obj = it.next();
                // containsKey is true even for a key mapped to null, so such a key is chosen and
                // boolArg then returns defaultValue.
                if (map.containsKey(obj)) {
                    break;
                }
            } else {
                obj = null;
                break;
            }
        }
        String key = (String) obj;
        if (key != null) {
            return boolArg(map, key, defaultValue);
        }
        return defaultValue;
    }

    /**
     * Numbers go through intValue, so 0.5 reads as false and 1.5 as true. Text tokens are compared
     * lower-cased with Locale.US, so "ON" and "Yes" match under any default locale. Unknown text
     * and other types yield defaultValue.
     */
    private static final boolean boolArg(Map<String, ? extends Object> map, String key, boolean defaultValue) {
        Object obj = map.get(key);
        if (obj instanceof Boolean) {
            return ((Boolean) obj).booleanValue();
        }
        if (obj instanceof Number) {
            if (((Number) obj).intValue() != 0) {
                return true;
            }
            return false;
        }
        if (obj instanceof String) {
            switch (StringsKt.trim((String) obj).toString().toLowerCase(Locale.US)) {
                case "0":
                case "n":
                case "no":
                case "off":
                case "false":
                    return false;
                case "1":
                case "y":
                case "on":
                case "yes":
                case "true":
                    return true;
                default:
                    return defaultValue;
            }
        }
        // Also reached when the key is absent or mapped to null, since null matches none of the
        // instanceof checks.
        return defaultValue;
    }

    @NotNull
    public static final Map<String, Object> defaultNetworkQos() {
        return MapsKt.mapOf(TuplesKt.to("fecEnabled", Boolean.TRUE), TuplesKt.to("fecStatusFeedback", Boolean.TRUE), TuplesKt.to("hostQosTrafficType", "LOCAL_ONLY"), TuplesKt.to("socketQos", Boolean.TRUE), TuplesKt.to("socketDscpMarking", Boolean.FALSE), TuplesKt.to("dscpScope", "MEDIA_DISABLED_FOR_COMPATIBILITY"), TuplesKt.to("audioDscp", 0), TuplesKt.to("videoDscp", 0), TuplesKt.to("controlStreamQos", Boolean.TRUE));
    }

    private static final boolean hasRuntimeControlKeys(Map<String, ? extends Object> map) {
        // Checks key presence only, so a key mapped to null or false still counts; the target keys
        // and action are not included.
        return map.containsKey("requestIdr") || map.containsKey("requestIDR") || map.containsKey("jitterBufferStrategy") || map.containsKey("dropStaleFrames") || map.containsKey("applyDropStaleFrames") || map.containsKey("resetJitterBufferStrategy");
    }

    /**
     * Numbers are truncated by intValue, so 29.97 becomes 29. Text that yields no parsed value,
     * and any other type, falls back to defaultValue.
     */
    private static final int intArg(Map<String, ? extends Object> map, String key, int defaultValue) {
        Object obj = map.get(key);
        if (obj != null) {
            if (obj instanceof Number) {
                return ((Number) obj).intValue();
            }
            if (obj instanceof String) {
                // toIntOrNull rejects decimals and out-of-range text, so the string "29.97" gives
                // defaultValue while the number 29.97 gives 29. Surrounding spaces are trimmed
                // first, so " 60 " gives 60.
                Integer parsed = StringsKt.toIntOrNull(StringsKt.trim((String) obj).toString());
                if (parsed != null) {
                    return parsed.intValue();
                }
            }
        }
        return defaultValue;
    }

    static final boolean requiresRuntimeControl(StreamAdaptiveDecision streamAdaptiveDecision) {
        // Only the strategy, requestIdr and applyDropStaleFrames matter; dropStaleFrames by itself
        // does not. Because toAdaptiveDecision sets applyDropStaleFrames when the dropStaleFrames
        // key is present, {dropStaleFrames: false} still returns true here.
        if (streamAdaptiveDecision.getJitterBufferStrategy() != JitterBufferStrategy.KEEP || streamAdaptiveDecision.getRequestIdr() || streamAdaptiveDecision.getApplyDropStaleFrames()) {
            return true;
        }
        return false;
    }

    static final boolean requiresSessionRestart(StreamAdaptiveDecision streamAdaptiveDecision, StreamOptions streamOptions) {
        // A non-positive option packet size compares as 1392, the same default toAdaptiveDecision
        // fills in. So a decision built without targetPacketSize, from options with packet size 0,
        // does not differ on that field.
        int packetSize = streamOptions.getPacketSize() > 0 ? streamOptions.getPacketSize() : 1392;
        // HOLD never restarts. Any other action restarts only if a target differs from the
        // options. FEC strategy, jitter buffer and the IDR and stale-frame flags are not compared,
        // so a non-HOLD decision whose targets all equal the current options returns false.
        if (streamAdaptiveDecision.getAction() != StreamAdaptiveAction.HOLD && (streamAdaptiveDecision.getTargetWidth() != streamOptions.getWidth() || streamAdaptiveDecision.getTargetHeight() != streamOptions.getHeight() || streamAdaptiveDecision.getTargetFps() != streamOptions.getFps() || streamAdaptiveDecision.getTargetBitrateKbps() != streamOptions.getBitrateKbps() || streamAdaptiveDecision.getTargetPacketSize() != packetSize || streamAdaptiveDecision.getTargetGameOptimization() != streamOptions.getGameOptimization() || streamAdaptiveDecision.getTargetFramePacing() != streamOptions.getFramePacing())) {
            return true;
        }
        return false;
    }

    /**
     * For lists and arrays, item order is kept, and null items or items whose text ends up empty
     * are dropped. A single string goes through CollectionsKt.listOf, and empty entries in that result are
     * skipped too.
     */
    private static final List<String> stringListArg(Map<String, ? extends Object> map, String key) {
        List<String> result;
        Object obj = map.get(key);
        if (obj instanceof Iterable) {
            result = new ArrayList<>();
            for (Object item : (Iterable<?>) obj) {
                if (item != null) {
                    String text = item.toString();
                    if (text != null) {
                        String trimmed = StringsKt.trim(text).toString();
                        if (trimmed.length() > 0) {
                            result.add(trimmed);
                        }
                    }
                }
            }
        } else if (obj instanceof Object[]) {
            result = new ArrayList<>();
            for (Object item : (Object[]) obj) {
                if (item != null) {
                    String text = item.toString();
                    if (text != null) {
                        String trimmed = StringsKt.trim(text).toString();
                        if (trimmed.length() > 0) {
                            result.add(trimmed);
                        }
                    }
                }
            }
        } else if (obj instanceof String) {
            // The single string is not split, so "a,b" becomes one entry "a,b". A string of only
            // spaces trims to empty and gives an empty list.
            Iterable<String> single = CollectionsKt.listOf(StringsKt.trim((String) obj).toString());
            result = new ArrayList<>();
            for (String item : single) {
                if (item.length() > 0) {
                    result.add(item);
                }
            }
        } else {
            // Missing keys, null and other types give an empty list; this includes a Map, which is
            // not Iterable.
            result = CollectionsKt.emptyList();
        }
        return result;
    }

    /**
     * Every field has a fallback, so any map, even an empty one, yields a decision. With {} the
     * result is HOLD with the options' size, fps, bitrate, packet size, game optimization and
     * frame pacing. FEC and jitter buffer are KEEP, with no IDR, dropStaleFrames true and
     * applyDropStaleFrames false.
     */
    static final StreamAdaptiveDecision toAdaptiveDecision(Map<String, ? extends Object> map, StreamOptions streamOptions) {
        JitterBufferStrategy jitterBufferStrategy;
        boolean resetJitterBuffer = boolArg(map, "resetJitterBufferStrategy", false);
        // Defaults to true when a dropStaleFrames key is present, so sending dropStaleFrames alone
        // marks it to be applied; an explicit applyDropStaleFrames still overrides that.
        boolean applyDropStaleFrames = boolArg(map, "applyDropStaleFrames", map.containsKey("dropStaleFrames"));
        // Enum values are matched by name, case-insensitively, with '-' read as '_'.
        StreamAdaptiveAction action = StreamAdaptiveAction.HOLD;
        Object actionValue = map.get("action");
        if (actionValue != null) {
            String actionText = actionValue.toString();
            if (actionText != null) {
                String string = StringsKt.trim(actionText).toString();
                if (string.length() > 0) {
                    for (StreamAdaptiveAction candidate : StreamAdaptiveAction.values()) {
                        // Text that matches no constant leaves action at HOLD rather than raising
                        // an error; values that are not strings are matched through their
                        // toString.
                        if (StringsKt.equals(candidate.name(), StringsKt.replace(string, '-', '_', false), true)) {
                            action = candidate;
                            break;
                        }
                    }
                }
            }
        }
        int targetWidth = intArg(map, "targetWidth", streamOptions.getWidth());
        int targetHeight = intArg(map, "targetHeight", streamOptions.getHeight());
        int targetFps = intArg(map, "targetFps", streamOptions.getFps());
        int targetBitrateKbps = intArg(map, "targetBitrateKbps", streamOptions.getBitrateKbps());
        // Uses the same 1392 fallback as requiresSessionRestart; keeping the two equal stops a
        // decision without targetPacketSize from looking like a packet-size change.
        int packetSize = streamOptions.getPacketSize() > 0 ? streamOptions.getPacketSize() : 1392;
        int targetPacketSize = intArg(map, "targetPacketSize", packetSize);
        boolean targetGameOptimization = boolArg(map, "targetGameOptimization", streamOptions.getGameOptimization());
        // Unlike action and FEC, an unmatched or missing targetFramePacing keeps the options'
        // current pacing rather than a fixed default.
        FramePacing framePacing = streamOptions.getFramePacing();
        Object framePacingValue = map.get("targetFramePacing");
        if (framePacingValue != null) {
            String framePacingText = framePacingValue.toString();
            if (framePacingText != null) {
                String string = StringsKt.trim(framePacingText).toString();
                if (string.length() > 0) {
                    for (FramePacing candidate : FramePacing.values()) {
                        if (StringsKt.equals(candidate.name(), StringsKt.replace(string, '-', '_', false), true)) {
                            framePacing = candidate;
                            break;
                        }
                    }
                }
            }
        }
        // FEC does not come from the options: anything unmatched or absent gives KEEP.
        FecStrategy fecStrategy = FecStrategy.KEEP;
        Object fecValue = map.get("fecStrategy");
        if (fecValue != null) {
            String fecText = fecValue.toString();
            if (fecText != null) {
                String string = StringsKt.trim(fecText).toString();
                if (string.length() > 0) {
                    for (FecStrategy candidate : FecStrategy.values()) {
                        if (StringsKt.equals(candidate.name(), StringsKt.replace(string, '-', '_', false), true)) {
                            fecStrategy = candidate;
                            break;
                        }
                    }
                }
            }
        }
        // A true resetJitterBufferStrategy forces SHRINK, and jitterBufferStrategy is not read at
        // all. So {resetJitterBufferStrategy: "yes", jitterBufferStrategy: "keep"} gives SHRINK.
        if (resetJitterBuffer) {
            jitterBufferStrategy = JitterBufferStrategy.SHRINK;
        } else {
            jitterBufferStrategy = JitterBufferStrategy.KEEP;
            Object jitterValue = map.get("jitterBufferStrategy");
            if (jitterValue != null) {
                String jitterText = jitterValue.toString();
                if (jitterText != null) {
                    String string = StringsKt.trim(jitterText).toString();
                    if (string.length() > 0) {
                        for (JitterBufferStrategy candidate : JitterBufferStrategy.values()) {
                            if (StringsKt.equals(candidate.name(), StringsKt.replace(string, '-', '_', false), true)) {
                                jitterBufferStrategy = candidate;
                                break;
                            }
                        }
                    }
                }
            }
        }
        // Either spelling is accepted; with neither present, no IDR is requested.
        boolean requestIdr = boolAny(map, CollectionsKt.listOf("requestIdr", "requestIDR"), false);
        // Defaults to true, unlike requestIdr, so stale frames are dropped unless the map turns
        // this off.
        boolean dropStaleFrames = boolArg(map, "dropStaleFrames", true);
        List<String> reasonCodes = stringListArg(map, "reasonCodes");
        // The last five arguments are fixed and are not read from the map.
        return new StreamAdaptiveDecision(action, targetWidth, targetHeight, targetFps, targetBitrateKbps, targetPacketSize, targetGameOptimization, framePacing, fecStrategy, jitterBufferStrategy, requestIdr, dropStaleFrames, reasonCodes, applyDropStaleFrames, "STATELESS", 0, 0, 0, 0);
    }
}
