/*
 * Lists the seven tones a component can be given.
 */
package com.dralelio.smartvision.ui.components

enum class Tone { Accent, Green, Red, Amber, Purple, Teal, Muted }
