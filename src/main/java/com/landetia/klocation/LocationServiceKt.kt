@file:JvmName("LocationServiceKt")

package com.landetia.klocation

import android.location.Location

/**
 * Returns the underlying [Location] of a [LocationState.CurrentLocation]
 */
public val LocationState.CurrentLocation<*>.location: Location?
    get() = libLocation as? Location
