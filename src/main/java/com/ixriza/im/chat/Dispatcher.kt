/*
 * Wraps one shared single-thread executor named im-dispatcher; a task passed to executed runs
 * after every task passed before it, never two at once.
 */
package com.ixriza.im.chat

import java.util.concurrent.Executors

/** The chat's background thread: tasks run one after another, in order. */
class Dispatcher private constructor() {
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "im-dispatcher") }

    fun executed(task: Runnable) = executor.execute(task)

    companion object {
        private val INSTANCE = Dispatcher()

        @JvmStatic
        fun getInstance() = INSTANCE
    }
}
