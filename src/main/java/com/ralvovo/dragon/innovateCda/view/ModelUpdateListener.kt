package com.ralvovo.dragon.innovateCda.view

/**
 * Receives each ModelUpdate when the model changes.
 */
interface ModelUpdateListener {
    fun onModelChanged(update: ModelUpdate)
}
