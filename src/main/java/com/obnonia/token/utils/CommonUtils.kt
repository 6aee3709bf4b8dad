package com.obnonia.token.utils

import android.content.Context
import java.util.UUID

object CommonUtils {

    /**
     * This device's id for binding accounts: made once and kept, so it is the same on every call.
     */
    fun getIMEINew(context: Context): String {
        var id = QLSpUtils.instance.getString("device_id")
        // An empty stored value is replaced too, so the id returned is never empty.
        if (id.isNullOrEmpty()) {
            id = UUID.randomUUID().toString()
            QLSpUtils.instance.putString("device_id", id)
        }
        return id
    }
}
