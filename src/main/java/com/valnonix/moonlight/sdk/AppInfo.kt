/*
 * Value type naming one app by name and numeric id, with an HDR flag.
 */
package com.valnonix.moonlight.sdk

data class AppInfo(
    val name: String,
    val id: Int,
    val hdrSupported: Boolean,
)
