/*
 * Shows each PhoneNumBean's phoneStr in a sort_item row, drawn blue when isChecked. The tapped
 * row's adapter position goes to CheckPhoneListener.checkPhone. isChecked is read only when a row
 * is bound, so the owner must notify the adapter before colours change.
 */
package com.obnonia.token.adpter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obnonia.token.R
import com.obnonia.token.bean.PhoneNumBean
import com.obnonia.token.interfaces.CheckPhoneListener

/**
 * The rows of a number or area sheet, the checked one in blue.
 */
class PhoneNumAdapter(
    private val list: List<PhoneNumBean>,
    private val context: Context,
    private val listener: CheckPhoneListener
) : RecyclerView.Adapter<PhoneNumAdapter.PhoneHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhoneHolder {
        return PhoneHolder(LayoutInflater.from(context).inflate(R.layout.sort_item, parent, false))
    }

    override fun onBindViewHolder(holder: PhoneHolder, position: Int) {
        val bean = list[position]
        holder.tvPhone.text = bean.phoneStr
        // The colour is set in both branches because rows are recycled: a reused holder would
        // otherwise keep the blue of an earlier checked row.
        holder.tvPhone.setTextColor(context.resources.getColor(if (bean.isChecked) R.color.qlColorBlueText else R.color.qlColorMainText))
        holder.itemView.setOnClickListener { listener.checkPhone(holder.adapterPosition) }
    }

    override fun getItemCount() = list.size

    class PhoneHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvPhone: TextView = view.findViewById(R.id.title)
    }
}
