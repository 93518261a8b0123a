/*
 * Declares no members, so it serves only as a type tag.
 */
package com.ralvovo.dragon.health.comgo.main.view

interface DialogItemMarker
