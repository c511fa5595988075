/*
 * Lists seven edge tints, None included, as plain values without behavior.
 */
package com.dralelio.smartvision.ui.components

enum class KpiEdge { None, Accent, Green, Red, Amber, Purple, Teal }
