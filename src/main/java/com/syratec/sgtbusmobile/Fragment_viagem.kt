package com.syratec.sgtbusmobile

/**
 * File-private, so these constants do not clash with the same names declared in the other fragment
 * files.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
