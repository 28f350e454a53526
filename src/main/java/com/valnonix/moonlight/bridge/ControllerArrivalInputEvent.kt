/*
 * Host input event announcing a controller's arrival and capabilities.
 */
package com.valnonix.moonlight.bridge

data class ControllerArrivalInputEvent(
  val controllerNumber: Byte,
  val activeGamepadMask: Short,
  val type: Byte,
  val supportedButtonFlags: Int,
  val capabilities: Short,
) : HostInputEvent
