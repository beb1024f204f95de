/*
 * An amount in minor units, tagged with its currency code.
 */
package app.garnotec.core

data class Balance(val currency: String, val minor: Long)
