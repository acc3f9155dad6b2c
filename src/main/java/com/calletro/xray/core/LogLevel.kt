package com.calletro.xray.core

/** Severity, lowest first; level equals the ordinal. */
enum class LogLevel(val level: Int) {
    verbose(0), debug(1), info(2), warning(3), error(4)
}
