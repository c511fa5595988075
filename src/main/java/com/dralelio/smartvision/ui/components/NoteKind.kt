/*
 * Four note kinds as a plain enum; no styling is defined here.
 */
package com.dralelio.smartvision.ui.components

enum class NoteKind { Plain, Warn, Err, Ok }
