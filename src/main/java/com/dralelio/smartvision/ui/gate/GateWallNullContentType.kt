package com.dralelio.smartvision.ui.gate

// Content type that is always null.
val GateWallNullContentType: (Any?) -> Nothing? = { null }
