// Stand-in for Google Play services' tasks (not served here): a Task that is already complete,
// with the members that kotlinx-coroutines-play-services' await() calls.
package com.google.android.gms.tasks

import java.util.concurrent.Executor

class Task<TResult>(private val result: TResult) {
    /**
     * Always complete and never failed, unlike Play services' tasks, which may be pending.
     */
    fun isComplete(): Boolean = true

    fun isCanceled(): Boolean = false

    fun getException(): Exception? = null

    fun getResult(): TResult = result

    fun addOnCompleteListener(executor: Executor, listener: OnCompleteListener<TResult>): Task<TResult> {
        executor.execute { listener.onComplete(this) }
        return this
    }
}

fun interface OnCompleteListener<TResult> {
    fun onComplete(task: Task<TResult>)
}

abstract class CancellationToken
