/*
 * Invoking it calls first, then second, both with the stored index.
 */
package unnamed

internal class DualCallbackAction(
    private val first: (Int) -> Unit,
    private val index: Int,
    private val second: (Int) -> Unit
) : () -> Unit {
    override fun invoke() {
        first(index)
        second(index)
    }
}
