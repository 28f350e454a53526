package com.valnonix.moonlight.bridge;

import java.util.LinkedHashMap;
import java.util.List;

import kotlin.jvm.internal.SourceDebugExtension;

@SourceDebugExtension("SMAP\nTouchMouseAdapter.kt\nKotlin\n*S Kotlin\n*F\n+ 1 TouchMouseAdapter.kt\ncom/valnonix/moonlight/bridge/TouchMouseAdapterKt\n+ 2 _Collections.kt\nkotlin/collections/CollectionsKt___CollectionsKt\n*L\n1#1,377:1\n1863#2,2:378\n1863#2,2:380\n*S KotlinDebug\n*F\n+ 1 TouchMouseAdapter.kt\ncom/valnonix/moonlight/bridge/TouchMouseAdapterKt\n*L\n364#1:378,2\n369#1:380,2\n*E\n")
public final class TouchMouseAdapterKt {
    private static final float MIN_POINTER_DELTA = 1.0f;
    private static final float HIGH_RES_SCROLL_SPEED_FACTOR = 5.0f;
    /**
     * Button codes: left 1, middle 2, right 3.
     */
    private static final byte LEFT_MOUSE_BUTTON = 1;
    private static final byte RIGHT_MOUSE_BUTTON = 3;
    private static final byte MIDDLE_MOUSE_BUTTON = 2;

    /**
     * Public forwarder to the private list overload.
     */
    public static final void access$replaceWith(LinkedHashMap linkedHashMap, List list) {
        replaceWith(linkedHashMap, list);
    }

    /**
     * Rebuilds the map in list order. Contacts with a duplicate id keep the first one's position
     * but the last one's value.
     */
    private static final void replaceWith(
        LinkedHashMap<Integer, TouchpadContact> linkedHashMap,
        List<TouchpadContact> list
    ) {
        linkedHashMap.clear();
        for (TouchpadContact entry : list) {
            linkedHashMap.put(entry.getId(), entry);
        }
    }

    private static final void replaceWith(
        LinkedHashMap<Integer, TouchpadContact> linkedHashMap,
        Iterable<TouchpadContact> iterable
    ) {
        linkedHashMap.clear();
        for (TouchpadContact entry : iterable) {
            linkedHashMap.put(entry.getId(), entry);
        }
    }
}
