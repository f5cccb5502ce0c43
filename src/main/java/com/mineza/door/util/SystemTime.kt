/*
 * Reads the current wall-clock time in milliseconds from the JVM.
 */
package com.mineza.door.util

fun systemTimeInMillis(): Long = System.currentTimeMillis()
