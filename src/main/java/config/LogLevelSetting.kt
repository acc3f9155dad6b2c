package config

import com.calletro.xray.core.LogLevel

/** A sink's level; no level means the sink is off. */
class LogLevelSetting(val level: LogLevel? = null)
