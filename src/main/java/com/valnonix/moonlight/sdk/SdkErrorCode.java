/*
 * Lists the public error codes, each pairing a numeric value with a default message that getValue
 * and getDefaultMessage expose. Values are grouped by hundreds: 1000 to 1006 for bad requests and
 * inputs, and 1100 to 1104 for session and SDK state. Then come 1200 to 1208 for host, pairing and
 * stream failures, 1300 for the native library and 1999 for internal errors.
 */
package com.valnonix.moonlight.sdk;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

/** Public SDK error codes with their default messages. */
public enum SdkErrorCode {
    INVALID_ACTION(1000, "Invalid action"),
    INVALID_ARGUMENT(1001, "Invalid argument"),
    HOST_NOT_PROVIDED(1002, "Host not provided"),
    APP_NOT_PROVIDED(1003, "App not provided"),
    PIN_NOT_PROVIDED(1004, "PIN not provided"),
    INVALID_PIN(1005, "PIN must be 4 digits"),
    INCORRECT_PIN(1006, "Incorrect PIN"),

    INPUT_NOT_SUPPORTED(1100, "Input not supported"),
    NO_ACTIVE_SESSION(1101, "No active session"),
    ACTIVE_SESSION_EXISTS(1102, "A stream is already active"),
    VIDEO_OUTPUT_NOT_SET(1103, "Video output target not set"),
    SDK_RELEASED(1104, "SDK has been released"),

    HOST_UNREACHABLE(1200, "Failed to connect to host"),
    NOT_PAIRED(1201, "Host has not been paired"),
    ALREADY_PAIRED(1202, "Host is already paired"),
    PAIRING_IN_PROGRESS(1203, "Pairing already in progress"),
    APP_NOT_FOUND(1204, "Application not found"),
    STREAM_START_FAILED(1205, "Stream failed to start"),
    STREAM_TERMINATED(1206, "Stream terminated unexpectedly"),
    NOT_STREAM_REQUESTOR(1207, "Current client does not own the active stream"),
    PAIRING_FAILED(1208, "Pairing failed"),

    NATIVE_LIBRARY_ERROR(1300, "Native library is unavailable"),

    INTERNAL_ERROR(1999, "Internal error");

    private static final EnumEntries<SdkErrorCode> ENTRIES = EnumEntriesKt.enumEntries(values());
    /**
     * Every constant shown has a distinct value, but this enum offers no lookup from a number back
     * to a constant.
     */
    private final int value;
    @NotNull
    private final String defaultMessage;

    SdkErrorCode(int value, String defaultMessage) {
        this.value = value;
        this.defaultMessage = defaultMessage;
    }

    @NotNull
    public static EnumEntries<SdkErrorCode> getEntries() {
        return ENTRIES;
    }

    public final int getValue() {
        return value;
    }

    @NotNull
    public final String getDefaultMessage() {
        return defaultMessage;
    }
}
