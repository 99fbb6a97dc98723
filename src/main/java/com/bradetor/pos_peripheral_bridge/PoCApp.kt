/*
 * Application entry point annotated so Hilt sets up dependency injection.
 */
package com.bradetor.pos_peripheral_bridge

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp
class PoCApp : Application()
