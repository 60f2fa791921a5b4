// Stand-in for androidx.core's ActivityCompat (not served here): only the permission check,
// made through the context, so the permissions granted on the device decide.
package androidx.core.app

import android.content.Context

object ActivityCompat {
    /**
     * Goes through checkSelfPermission, while androidx asks checkPermission with the process's pid
     * and uid.
     */
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int =
        context.checkSelfPermission(permission)
}
