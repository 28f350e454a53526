/*
 * Checks the loose readers that pull booleans, integers and strings out of argument maps whose
 * values may be text, numbers or other objects. Each reader falls back to a default, or to null,
 * when a key is absent or cannot be read, and the "Any" readers walk a list of keys in order. The
 * last test shows that InputConfig survives a trip through its map form. It also shows that
 * fromMap turns unknown enum names into defaults and truncates fractional numbers rather than
 * failing.
 */
package com.valnonix.moonlight.sdk

import com.valnonix.moonlight.sdk.SdkTypesKt.booleanAny
import com.valnonix.moonlight.sdk.SdkTypesKt.booleanArg
import com.valnonix.moonlight.sdk.SdkTypesKt.booleanToggle
import com.valnonix.moonlight.sdk.SdkTypesKt.intAny
import com.valnonix.moonlight.sdk.SdkTypesKt.intArgOrNull
import com.valnonix.moonlight.sdk.SdkTypesKt.stringAny
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SdkArgsTest {
    @Test
    fun booleanReaders() {
        val args = mapOf("a" to "TRUE", "b" to 2, "c" to 0.5, "d" to "yes", "e" to listOf(true), "no-f" to "1", "g" to false, "no-g" to false)
        // Text is matched without regard to case, so "TRUE" reads as true.
        assertTrue(booleanArg(args, "a", false))
        // Numbers are read rather than left to the default: 2 gives true, while 0.5 gives false
        // even against a true default.
        assertTrue(booleanArg(args, "b", false))
        assertFalse(booleanArg(args, "c", true))
        // Only "true" and "1" read as true; other text is false, other types the default.
        assertFalse(booleanArg(args, "d", true))
        // A list is neither text nor a number, so e yields the default, here true.
        assertTrue(booleanArg(args, "e", true))
        // no-f set to "1" reads as true and is negated to false; with both g and no-g present, the
        // plain g decides.
        assertFalse(booleanToggle(args, "f", true))
        assertFalse(booleanToggle(args, "g", true))
        assertTrue(booleanToggle(args, "missing", true))
        // The first key present in either form decides, even when a later key says otherwise.
        assertFalse(booleanAny(args, listOf("f", "a"), true))
    }

    @Test
    fun intAndStringReaders() {
        val args = mapOf("n" to "12", "bad" to "x", "frac" to 2.9, "s" to 5, "t" to "text")
        assertEquals(12, intArgOrNull(args, "n"))
        assertNull(intArgOrNull(args, "bad"))
        // The fraction is cut toward zero, so 2.9 gives 2, while unparsable text gave null above.
        assertEquals(2, intArgOrNull(args, "frac"))
        // The first present key is final even when it cannot be read.
        assertEquals(7, intAny(args, listOf("bad", "n"), 7))
        // s holds the number 5, not text, so stringAny moves on to t; unlike intAny, an unreadable
        // first key is skipped here.
        assertEquals("text", stringAny(args, "s", "t"))
    }

    @Test
    fun inputConfigRoundTripsThroughItsMap() {
        val config = InputConfig(
            mouseMode = MouseMode.TOUCHPAD,
            touchpad = TouchpadConfig(false, 150, 600, 4f, 20f, 1.5f, GestureAction.DRAG_LOCK_TOGGLE, GestureAction.NONE),
            controllerDesktopMouseEnabled = true,
        )
        assertEquals(config, InputConfig.fromMap(config.toMap()))

        // The unknown mouse mode and gesture name fall back to their defaults, and 180.9 ms is
        // truncated to 180, leaving every other field at its default.
        val fallback = InputConfig.fromMap(
            mapOf("mouseMode" to "bogus", "touchpad" to mapOf("twoFingerTapAction" to "x", "tapTimeoutMs" to 180.9)),
        )
        assertEquals(InputConfig(touchpad = TouchpadConfig(tapTimeoutMs = 180)), fallback)
    }
}
