// Stand-in for the Anko library's activity starters, which no registry here serves: only the
// members this app calls. They start the activity for real, with the given extras.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.content.Intent

inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) =
    startActivity(createIntent(this, T::class.java, params))

inline fun <reified T : Activity> Activity.startActivityForResult(requestCode: Int, vararg params: Pair<String, Any?>) =
    startActivityForResult(createIntent(this, T::class.java, params), requestCode)

fun createIntent(context: Context, target: Class<out Activity>, params: Array<out Pair<String, Any?>>): Intent {
    val intent = Intent(context, target)
    for ((key, value) in params) {
        // Null, Boolean or Long values throw here; Anko accepts them.
        when (value) {
            is Int -> intent.putExtra(key, value)
            is String -> intent.putExtra(key, value)
            else -> throw IllegalArgumentException("extra $key has an unsupported type")
        }
    }
    return intent
}
