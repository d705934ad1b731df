/*
 * Supplies a function object whose invoke does nothing and returns Unit.
 */
package com.daldatro.ooxx

object CacheBackAdLoadCallbackOne : () -> Unit {
    override fun invoke() {
    }
}
