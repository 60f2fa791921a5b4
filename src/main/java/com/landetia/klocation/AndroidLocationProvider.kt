package com.landetia.klocation

// Minimum time between updates in milliseconds
private const val MIN_TIME_BW_UPDATES = 2 * 60 * 1000L
// Minimum distance change for updates in meters
private const val MIN_DISTANCE_CHANGE_FOR_UPDATES = 30.0f
