/*
 * Callback that EngineBindings invokes when Dart sends "next" on its channel.
 */
package com.torverio.pocket

interface EngineBindingsDelegate {
    fun onNext()
}
