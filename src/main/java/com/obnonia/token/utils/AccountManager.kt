/*
 * Keeps an in-memory, most-recent-first list of AccountInfo entries and mirrors it to QLSpUtils as
 * one JSON string under SpKey.ACCOUNT_STR. initAccount loads it, and every mutating method
 * rewrites the whole JSON afterwards, so QLSpUtils must be initialised first.
 */
package com.obnonia.token.utils

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obnonia.token.bean.AccountInfo
import com.obnonia.token.constant.SpKey

class AccountManager private constructor() {

    private val accountList = mutableListOf<AccountInfo>()

    /**
     * Returns the live backing list, so edits made through it are not stored until saveAccountInfo
     * is called.
     */
    val accountInfos : MutableList<AccountInfo>
         get() = accountList

    fun saveAccountInfo(){
        val jsonStr = Gson().toJson(accountList)
        QLSpUtils.instance.putString(SpKey.ACCOUNT_STR,jsonStr)
    }
    fun initAccount(){
        val jsonStr = QLSpUtils.instance.getString(SpKey.ACCOUNT_STR)
        accountList.clear()
        if (!jsonStr.isNullOrEmpty()){
            // The JSON is read back as a list of AccountInfo; a blank or missing value leaves the
            // list empty.
            val savedList: ArrayList<AccountInfo> = Gson().fromJson(jsonStr, object : TypeToken<ArrayList<AccountInfo>>() {}.type)
            accountList.addAll(savedList)
        }
    }

    /**
     * An entry whose account matches ignoring case is replaced and the new one goes to index 0,
     * e.g. adding "abc" to [x, ABC] gives [abc, x].
     */
    fun addAccount(account : AccountInfo){
        var removeIndex = -1
        for (index in accountList.indices){
            val itemAccount = accountList[index]
            if (itemAccount.account .equals(account.account,true)){
                removeIndex = index
                break
            }
        }
        if (removeIndex != -1){
            accountList.removeAt(removeIndex)
        }
        accountList.add(0,account)
        saveAccountInfo()
    }

    fun changeCompanyName(position : Int,newName:String){
        // position is a list index; an out-of-range value throws before anything is saved.
        val account = accountList[position]
        account.companyName = newName
        saveAccountInfo()
    }

    fun changeUserName(position : Int,newName:String){
        val account = accountList[position]
        account.userName = newName
        saveAccountInfo()
    }

    fun deleteAccount(position : Int){
        accountList.removeAt(position)
        saveAccountInfo()
    }

    /**
     * 是否包含某个账号
     */
    fun isAccountContain(accountName : String) : AccountInfo?{
        // Matches ignoring case and returns the first hit, or null.
        accountList.forEach {
            if (it.account.equals(accountName,true)){
                return it
            }
        }
        return null
    }

    private object SingleHolder {
        val holder = AccountManager()
    }

    companion object {
        val instance = SingleHolder.holder
    }
}
