/*
 * Host input event carrying one controller's buttons, triggers and stick positions.
 */
package com.valnonix.moonlight.bridge

data class ControllerInputEvent(
  val controllerNumber: Short,
  val activeGamepadMask: Short,
  val buttonFlags: Int,
  val leftTrigger: Byte,
  val rightTrigger: Byte,
  val leftStickX: Short,
  val leftStickY: Short,
  val rightStickX: Short,
  val rightStickY: Short,
) : HostInputEvent
