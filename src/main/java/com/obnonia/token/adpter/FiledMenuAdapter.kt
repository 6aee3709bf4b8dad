/*
 * Binds a list of FiledMenu items into setting_item rows, showing name and subName and drawing the
 * name blue when isSelect is set. Taps go back to the owner by adapter position through ItemClick.
 * A whole-list change notice is reported through freshFinish, so the owner learns when a refresh
 * has been posted.
 */
package com.obnonia.token.adpter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obnonia.token.R
import com.obnonia.token.bean.FiledMenu

/**
 * The rows of a bottom menu: name and code, the selected one in blue.
 */
class FiledMenuAdapter(
    private val list: List<FiledMenu>,
    private val context: Context,
    private val itemClick: ItemClick
) : RecyclerView.Adapter<FiledMenuAdapter.MenuHolder>() {

    interface ItemClick {
        fun clickMenuItem(position: Int)

        fun freshFinish()
    }

    init {
        // Only onChanged is overridden, so freshFinish fires only after notifyDataSetChanged;
        // notifyItemChanged and other range notices do not reach it.
        registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                itemClick.freshFinish()
            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuHolder {
        return MenuHolder(LayoutInflater.from(context).inflate(R.layout.setting_item, parent, false))
    }

    override fun onBindViewHolder(holder: MenuHolder, position: Int) {
        val menu = list[position]
        holder.tvName.text = menu.name
        holder.tvCode.text = menu.subName
        holder.tvName.setTextColor(context.resources.getColor(if (menu.isSelect) R.color.qlColorBlueText else R.color.qlColorMainText))
        // adapterPosition is read when the tap happens, not when the row is bound, so the index
        // stays right after rows move; it is -1 (NO_POSITION) while a change is pending.
        holder.itemView.setOnClickListener { itemClick.clickMenuItem(holder.adapterPosition) }
    }

    override fun getItemCount() = list.size

    class MenuHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.title)
        val tvCode: TextView = view.findViewById(R.id.tv_explain)
    }
}
