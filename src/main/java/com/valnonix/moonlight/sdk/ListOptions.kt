/*
 * Holds the csv and verbose flags; fromArgs reads each with booleanArg, so it is false when absent
 * or not a Boolean.
 */
package com.valnonix.moonlight.sdk

data class ListOptions(
    val csv: Boolean = false,
    val verbose: Boolean = false,
) {
    companion object {
        fun fromArgs(args: Map<String, Any?>): ListOptions =
            ListOptions(
                csv = args.booleanArg("csv", false),
                verbose = args.booleanArg("verbose", false),
            )
    }
}
