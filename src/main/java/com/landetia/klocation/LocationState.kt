package com.landetia.klocation

/**
 * Sealed, so exhaustive `when` expressions must cover every state listed here.
 */
sealed interface LocationState {
  data object PermissionMissing : LocationState {
    override fun toString(): String = "PermissionMissing"
  }

  data object LocationDisabled : LocationState {
    override fun toString(): String = "LocationDisabled"
  }

  data object NoNetworkEnabled : LocationState {
    override fun toString(): String = "NoNetworkEnabled"
  }

  /**
   * libLocation may be null even in this state.
   */
  data class CurrentLocation<T>(
    val libLocation: T?
  ) : LocationState

  data class Error(
    val cause: Throwable
  ) : LocationState
}
