package com.calletro.xray.core

/** Receives every X-Ray event the logger sends. */
interface ISink {
    fun log(event: Event)
}
