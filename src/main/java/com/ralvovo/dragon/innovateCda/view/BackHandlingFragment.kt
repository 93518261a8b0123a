package com.ralvovo.dragon.innovateCda.view

/**
 * A fragment that takes the back key from its activity. goPrevious asks for the previous page
 * whatever the current step allows (used when a permission is denied); otherwise the step decides.
 */
interface BackHandlingFragment {
    fun handleBack(goPrevious: Boolean = false)
}
