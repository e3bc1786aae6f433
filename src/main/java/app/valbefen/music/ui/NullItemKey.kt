/*
 * A key function that ignores its argument and always returns null.
 */
package app.valbefen.music.ui

internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(track: Any?): Any? = null
}
