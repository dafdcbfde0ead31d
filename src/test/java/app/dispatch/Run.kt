/*
 * Test helpers that build a TaskRunnable for a kind and run it on the caller's thread, plus
 * offMain.
 */
package app.dispatch

import java.util.concurrent.Executors

fun run(target: Any?, argument: Any?, extra: Any?, kind: Int) = TaskRunnable(target, argument, extra, kind).run()

/** Tasks.await refuses the main thread, which is the test's. */
fun <T> offMain(block: () -> T): T = Executors.newSingleThreadExecutor().submit(block).get()
