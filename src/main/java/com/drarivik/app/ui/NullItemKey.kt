/*
 * Singleton function object that returns null for every argument.
 */
package com.drarivik.app.ui

private object NullItemKey : Function1<Any, Nothing?> {
    override fun invoke(p1: Any): Nothing? = null
}
