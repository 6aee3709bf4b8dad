/*
 * Initialises the shared QLSpUtils instance with this Application when the process starts.
 */
package com.obnonia.token

import android.app.Application
import com.obnonia.token.utils.QLSpUtils

class MyApp : Application() {

    override fun onCreate() {
        super.onCreate()
        QLSpUtils.instance.init(this)
    }
}
