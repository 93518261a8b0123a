/*
 * Marker interface with no members, declaring no behaviour of its own.
 */
package com.ralvovo.dragon.health.comgo.common.model

interface ComgoInfo
