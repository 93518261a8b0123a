/*
 * Contract for receiving button clicks, each one tagged with a ButtonType value.
 */
package com.ralvovo.dragon.scene.edit

interface ButtonListener {
    fun onButtonClick(buttonType: ButtonType)

    enum class ButtonType {
        NEW_SCENE,
        SAVE,
        BACK,
        NONE
    }
}
