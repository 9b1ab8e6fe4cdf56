/*
 * Small helpers that run code on the main thread from a coroutine and read the screen's size in
 * pixels.
 */
package com.news.flix.utils

import android.content.Context
import android.util.Size
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun <T> withMain(block: suspend CoroutineScope.() -> T): T = withContext(Dispatchers.Main, block)

/**
 * Suspends until block has run on Main.
 */
suspend fun runOnMain(block: () -> Unit) = withMain { block() }

/**
 * Width first, from the resources' display metrics.
 */
fun Context.screenSize() = resources.displayMetrics.let { Size(it.widthPixels, it.heightPixels) }
