package com.ralvovo.dragon.innovateCda.view

/**
 * Receives each ViewEvent when the model changes.
 */
interface ModelUpdateListener {
    fun onModelChanged(update: ViewEvent)
}
