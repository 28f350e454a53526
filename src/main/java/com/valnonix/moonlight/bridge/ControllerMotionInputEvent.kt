/*
 * Host input event carrying one controller's three-axis motion sample.
 */
package com.valnonix.moonlight.bridge

data class ControllerMotionInputEvent(
  val controllerNumber: Byte,
  val motionType: Byte,
  val x: Float,
  val y: Float,
  val z: Float,
) : HostInputEvent
