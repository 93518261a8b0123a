/*
 * Lists the option choices for each scene device, which are parcelled by constant name and default
 * to OPTION_1.
 */
package com.ralvovo.dragon.scene.model

enum class SceneOption {
    OPTION_1,
    OPTION_2,
    OPTION_3,
}
