package com.syratec.sgtbusmobile

/**
 * Private top-level constants stay visible only here, so the same names elsewhere in the package
 * do not conflict.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
