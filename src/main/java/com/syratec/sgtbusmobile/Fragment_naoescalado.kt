package com.syratec.sgtbusmobile

/**
 * These are file-private, so reusing ARG_PARAM1 and ARG_PARAM2 in sibling files of this package
 * compiles without a clash.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
