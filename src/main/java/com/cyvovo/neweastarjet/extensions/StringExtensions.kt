package com.cyvovo.neweastarjet.extensions

/**
 * "Y" flags of server answers.
 */
fun String.isYes(): Boolean = equals("Y", ignoreCase = true)
