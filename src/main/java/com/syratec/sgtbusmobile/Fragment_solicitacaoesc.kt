package com.syratec.sgtbusmobile

/**
 * The private scope lets these keys share names with the other fragment files without a
 * redeclaration error.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
