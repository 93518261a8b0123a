/*
 * Empty marker interface with no members; types opt in by implementing it.
 */
package com.ralvovo.dragon.health.comgo.measure.view

interface MeasureViewMarker
