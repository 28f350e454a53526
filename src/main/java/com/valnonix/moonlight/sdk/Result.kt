/*
 * Reports an SDK call's outcome as a code and message, plus an optional payload; ok builds code 0,
 * and the error factories build failures.
 */
package com.valnonix.moonlight.sdk

data class Result(
    val code: Int,
    val message: String,
    val data: SdkPayload? = null,
    val errorCode: SdkErrorCode? = null
) {
    val isSuccess: Boolean
        get() = code == 0

    companion object {
        fun ok(message: String = "OK", data: SdkPayload? = null): Result {
            return Result(0, message, data)
        }

        fun error(errorCode: SdkErrorCode, message: String = errorCode.defaultMessage, data: SdkPayload? = null): Result {
            return Result(errorCode.value, message, data, errorCode)
        }

        /**
         * Leaves errorCode null, so only the raw code is set.
         */
        fun error(message: String, code: Int = SdkErrorCode.INTERNAL_ERROR.value): Result {
            return Result(code, message)
        }
    }
}
