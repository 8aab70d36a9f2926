/*
 * Function object that ignores its argument and always returns null.
 */
package com.solderel.tv.screens.series

private object DefaultItemKey : (Any?) -> Void? {
    override operator fun invoke(it: Any?): Void? = null
}
