/*
 * Callback through which a player observer reports whether handling succeeded.
 */
package com.calletro.player_protocol.api

fun interface PlayerEventCompletionListener {
    fun onFinish(success: Boolean)
}
