/*
 * Wraps a list of AppInfo entries as an SdkPayload; the list may be empty.
 */
package com.valnonix.moonlight.sdk

data class AppListPayload(
    val apps: List<AppInfo>,
) : SdkPayload
