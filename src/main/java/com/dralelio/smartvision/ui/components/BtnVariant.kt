/*
 * Names six button style variants; nothing here maps them to colors or shapes.
 */
package com.dralelio.smartvision.ui.components

enum class BtnVariant { Primary, Outline, Danger, Ghost, Tinted, Success }
