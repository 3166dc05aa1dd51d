/*
 * Two no-argument callbacks, allow and deny, that every implementer must provide.
 */
package com.torralor.interfaces

interface LocationEvents {
    fun allow()

    fun deny()
}
