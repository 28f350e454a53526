/*
 * Turns an Android KeyEvent into a KeyboardInputEvent: KeyboardTranslator maps key code and device
 * id to a key map, the action becomes a direction byte, and the meta state becomes a modifier bit
 * set.
 */
package com.valnonix.moonlight.bridge

import android.view.KeyEvent

import com.limelight.binding.input.KeyboardTranslator

class AndroidInputMapper {
  private val translator = KeyboardTranslator()

  fun keyMapFromKeyEvent(event: KeyEvent): Short =
    translator.translate(event.keyCode, event.deviceId)

  // 3 = key down, 4 = key up
  fun keyDirectionFromKeyEvent(event: KeyEvent): Byte {
    // Actions other than down and up fall back to 3, the key-down value.
    return when (event.action) {
      KeyEvent.ACTION_DOWN -> 3.toByte()
      KeyEvent.ACTION_UP -> 4.toByte()
      else -> 3.toByte()
    }
  }

  // Modifier bits: 1 = shift, 2 = ctrl, 4 = alt, 8 = meta
  fun modifierFromMetaState(metaState: Int): Byte {
    // Example: Shift and Ctrl both held give 1 or 2 = 3.
    var out = 0
    if ((metaState and KeyEvent.META_SHIFT_ON) != 0) {
      out = out or 1
    }
    if ((metaState and KeyEvent.META_CTRL_ON) != 0) {
      out = out or 2
    }
    if ((metaState and KeyEvent.META_ALT_ON) != 0) {
      out = out or 4
    }
    if ((metaState and KeyEvent.META_META_ON) != 0) {
      out = out or 8
    }
    return out.toByte()
  }

  fun toKeyboardInputEvent(
    event: KeyEvent,
    flags: Byte = 0,
  ): KeyboardInputEvent? {
    val keyMap = keyMapFromKeyEvent(event)
    // A zero key map yields null, so callers must skip the event.
    if (keyMap.toInt() == 0) return null
    return KeyboardInputEvent(
      keyMap = keyMap,
      keyDirection = keyDirectionFromKeyEvent(event),
      modifier = modifierFromMetaState(event.metaState),
      flags = flags,
    )
  }
}
