/*
 * Closed set of location-request outcomes, so a when over it can be exhaustive.
 */
package com.landetia.klocation

sealed interface LocationState {
  data object PermissionMissing : LocationState

  data object LocationDisabled : LocationState

  data object NoNetworkEnabled : LocationState

  /**
   * Even this success state may carry a null location.
   */
  data class CurrentLocation<T>(
    val libLocation: T?
  ) : LocationState

  data class Error(
    val cause: Throwable
  ) : LocationState
}
