package unnamed

import java.util.ArrayList
import java.util.concurrent.Executor

/**
 * Fields start as false, a fresh object and an empty list.
 */
class FullyDrawnReporter(executor: Executor, reportFullyDrawn: FullyDrawnCallback) {
    var b: Boolean = false
    val a: Any = Any()
    val c = ArrayList<Any>()
}
