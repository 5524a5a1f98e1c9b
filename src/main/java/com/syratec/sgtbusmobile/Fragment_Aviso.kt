package com.syratec.sgtbusmobile

/**
 * Private keeps this file-scoped, so each fragment file in this package can declare the same key
 * names without a clash.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
