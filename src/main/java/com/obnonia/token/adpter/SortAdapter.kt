/*
 * Lists accounts, one row per AccountInfo. Each row shows the result of StringUtils.getStarString2
 * on the user name, followed by the account in parentheses.
 */
package com.obnonia.token.adpter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obnonia.token.R
import com.obnonia.token.bean.AccountInfo
import com.obnonia.token.utils.StringUtils

class SortAdapter : RecyclerView.Adapter<SortAdapter.SortHolder>() {
    /**
     * Public, so callers can read or reorder the list directly; such changes need a notify call
     * before the rows update.
     */
    val mDatas: MutableList<AccountInfo> = mutableListOf()

    fun updateDatas(datas: List<AccountInfo>) {
        mDatas.clear()
        mDatas.addAll(datas)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SortHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.sort_item, parent, false)
        return SortHolder(view)
    }

    override fun onBindViewHolder(holder: SortHolder, position: Int) {
        // Each bind rewrites the text, so a recycled holder never keeps an earlier account's name.
        holder.updateInfo(mDatas[position])
    }


    class SortHolder(view: View) : RecyclerView.ViewHolder(view) {
        private var tvName: TextView = view.findViewById(R.id.title)
        fun updateInfo(account: AccountInfo) {
            tvName.text = StringUtils.getStarString2(account.userName, 1, 0) + "(" + account.account + ")"
        }
    }

    override fun getItemCount(): Int {
        return mDatas.size
    }

}
