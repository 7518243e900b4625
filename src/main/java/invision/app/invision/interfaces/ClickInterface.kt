/*
 * Callback that reports a clicked item's position along with untyped data that may be null.
 */
package invision.app.invision.interfaces

interface ClickInterface {
    fun onItemClick(position: Int, data: Any?)
}
