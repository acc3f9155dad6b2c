package com.calletro.storage

import java.security.MessageDigest

/** The MD5 digest of the UTF-8 text, in lower-case hex. */
fun String.md5(): String =
    MessageDigest.getInstance("MD5").digest(toByteArray()).joinToString("") { "%02x".format(it) }
