package com.obnonia.token

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start here, where Robolectric is its host: launches the manifest's launcher activity
 * as Android does (the application class first), lets it route, and prints the screen it reached
 * with the texts it shows. It asserts and drives nothing more. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(Class.forName(launcher.component!!.className) as Class<Activity>, launcher).setup().get()
        // Null when the launcher starts nothing; its own screen is printed then. Only the first
        // started activity is followed.
        val next = shadowOf(app).nextStartedActivity
        val screen = if (next == null) splash else
            Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        // Runs posted main-thread work, so texts set after setup are printed too.
        shadowOf(Looper.getMainLooper()).idle()
        println("Application: ${app.javaClass.name}")
        println("Screen: ${screen.javaClass.simpleName} ${next?.extras?.keySet()?.associateWith { next.extras!!.get(it) } ?: ""}")
        print(screen.window.decorView)
    }

    private fun print(view: View) {
        // A hidden or gone view is skipped along with all of its children.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) {
            if (view.text.isNotEmpty()) println("  text: ${view.text}")
            // The hint is printed only for empty text, which is when it is drawn.
            if (view.text.isEmpty() && !view.hint.isNullOrEmpty()) println("  hint: ${view.hint}")
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { print(view.getChildAt(it)) }
    }
}
