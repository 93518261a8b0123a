/*
 * Three-step status scale with green, yellow and red levels.
 */
package com.ralvovo.dragon.health.comgo.common.model

enum class ComgoStatusLevel {
    GREEN,
    YELLOW,
    RED
}
