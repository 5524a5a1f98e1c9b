package com.syratec.sgtbusmobile

/**
 * Being private to this file, these names cannot collide with the identically named keys in the
 * other fragment files.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
