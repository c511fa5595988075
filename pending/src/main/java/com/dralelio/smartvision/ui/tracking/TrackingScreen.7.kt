package com.dralelio.smartvision.ui.tracking
