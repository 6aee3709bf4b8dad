package com.obnonia.token.ui

/**
 * The token rows' countdown ring is the CountDownProgressBar.
 */
typealias CircularProgressBar = CountDownProgressBar
