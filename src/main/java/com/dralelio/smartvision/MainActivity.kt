package com.dralelio.smartvision

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.dralelio.smartvision.ui.nav.AppRoot
import com.dralelio.smartvision.ui.theme.PanoTheme

/** The launcher activity: edge to edge, the app's theme around AppRoot. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { PanoTheme { AppRoot() } }
    }
}
