/*
 * Shows a list of settings rows and routes taps on them. updateDatas replaces the whole list and
 * redraws it. onBindViewHolder fills each row from SettingInfo and, for type 1 rows, shows a label
 * from the stored fingerprint flag. It picks the click action by matching the row's name text, and
 * the version-update row calls the callback passed to setListener instead of starting a screen.
 */
package com.obnonia.token.adpter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obnonia.token.R
import com.obnonia.token.activity.ChangePwdActivity
import com.obnonia.token.activity.FingerSettingActivity
import com.obnonia.token.activity.HelpCenterActivity
import com.obnonia.token.activity.SortActivity
import com.obnonia.token.bean.SettingInfo
import com.obnonia.token.constant.SpKey
import com.obnonia.token.utils.QLSpUtils
import org.jetbrains.anko.startActivity

class SettingAdapter : RecyclerView.Adapter<SettingAdapter.SettingHolder>() {
    private val mDatas: MutableList<SettingInfo> = mutableListOf()
    /**
     * Callback for the version-update row; while it is null, tapping that row does nothing.
     */
    private var listener: (() -> Unit)? = null

    /**
     * Copies the items into the adapter's own list, so later changes to the passed list are not
     * seen; notifyDataSetChanged then redraws every row.
     */
    fun updateDatas(datas: List<SettingInfo>) {
        mDatas.clear()
        mDatas.addAll(datas)
        notifyDataSetChanged()
    }

    fun setListener(listener: (() -> Unit)?) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettingHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.setting_item, parent, false)
        return SettingHolder(view)
    }

    override fun onBindViewHolder(holder: SettingHolder, position: Int) {
        val name = mDatas[position].name
        holder.tvName?.text = name
        if (mDatas[position].type == 1) {
            holder.tvExplain?.visibility = View.VISIBLE
            // The flag is read at bind time, so the label changes only when the row is rebound,
            // for example after updateDatas.
            val open = QLSpUtils.instance.getBoolean(SpKey.FINGER_OPEN)
            if (open) {
                holder.tvExplain?.text = "已启用"
                holder.tvExplain?.setTextColor(holder.itemView.context.resources.getColor(R.color.qlColorBlueText))
            } else {
                holder.tvExplain?.text = "未启用"
                holder.tvExplain?.setTextColor(holder.itemView.context.resources.getColor(R.color.qlColorLightGrayText))
            }
        } else {
            // Hiding the label here matters because recycled holders may still show a type 1 row's
            // label.
            holder.tvExplain?.visibility = View.GONE
        }
        holder.itemView.setOnClickListener {
            // Matching uses the exact name text, so any name not listed here makes the row do
            // nothing when tapped.
            when (name) {
                "修改密码" -> {
                    it.context.startActivity<ChangePwdActivity>()
                }
                "指纹登录" -> {
                    it.context.startActivity<FingerSettingActivity>()
                }
                "帮助中心" -> {
                    it.context.startActivity<HelpCenterActivity>()
                }
                "版本更新" -> {
                    listener?.invoke()
                }
                "账号排序" -> {
                    it.context.startActivity<SortActivity>()
                }
            }
        }
    }


    class SettingHolder(view: View) : RecyclerView.ViewHolder(view) {
        var tvName: TextView? = view.findViewById(R.id.title)
        var tvExplain: TextView? = view.findViewById(R.id.tv_explain)
    }

    override fun getItemCount(): Int {
        return mDatas.size
    }

}
