/*
 * Wraps one private SharedPreferences file in a singleton with typed getters and setters. init
 * must run first, because the preferences object and its single shared editor are lateinit and any
 * other call before it throws.
 */
package com.obnonia.token.utils

import android.content.Context
import android.content.SharedPreferences

class QLSpUtils private constructor(){

    companion object {
        val instance: QLSpUtils
            get() = SingleHolder.holder
    }

    private val FILE_NAME= "ql_data"
    private var mContext : Context? = null
    private lateinit var saveEditor : SharedPreferences.Editor
    private lateinit var saveInfo: SharedPreferences

    fun init(context: Context ){
        mContext = context
        saveInfo = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
        saveEditor = saveInfo.edit()
    }

    fun putString(key: String, value: String) {
        saveEditor.putString(key, value)
        // apply updates memory now and writes to disk asynchronously, unlike putInt, which commits
        // synchronously.
        saveEditor.apply()
    }

    fun getString(key: String): String? {
        // Missing keys come back as an empty string, which is why AccountManager tests the result
        // with isNullOrEmpty.
        return saveInfo.getString(key, "")
    }

    fun putInt(key: String, value: Int) {
        saveEditor.putInt(key, value)
        saveEditor.commit()
    }

    fun getInt(key: String): Int {
        // Absent keys read as 0, the same as a stored 0; contains tells them apart.
        return saveInfo.getInt(key, 0)
    }

    fun putBoolean(key: String, value: Boolean) {
        saveEditor.putBoolean(key, value)
        saveEditor.apply()
    }

    fun getBoolean(key: String): Boolean {
        return saveInfo.getBoolean(key, false)
    }

    fun remove(key: String) {
        saveEditor.remove(key)
        saveEditor.apply()
    }

    fun clear() {
        saveEditor.clear()
        saveEditor.apply()
    }

    fun contains(key: String): Boolean {
        return saveInfo.contains(key)
    }

    private object SingleHolder {
        val holder = QLSpUtils()
    }
}
