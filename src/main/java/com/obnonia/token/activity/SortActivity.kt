/*
 * Lets the user reorder accounts by long-press drag. initData attaches the adapter, fills it with
 * the list from AccountManager.accountInfos, and wires two listeners. On each move, the same two
 * positions are swapped in that list and in sortAdapter.mDatas before notifyItemMoved animates the
 * change. When a drag ends and the item goes back to idle, AccountManager.saveAccountInfo is
 * called to store the new order.
 */
package com.obnonia.token.activity

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obnonia.token.R
import com.obnonia.token.adpter.SortAdapter
import com.obnonia.token.bean.AccountInfo
import com.obnonia.token.divider.VerticalItemDecoration
import com.yanzhenjie.recyclerview.touch.OnItemMoveListener
import com.yanzhenjie.recyclerview.touch.OnItemStateChangedListener
import com.obnonia.token.utils.AccountManager

import java.util.Collections

import kotlinx.android.synthetic.main.activity_sort.*

class SortActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_sort
    }

    override fun initData() {
        iv_back.setOnClickListener { finish() }
        tv_title.text = "账号排序"
        recycleview.layoutManager = LinearLayoutManager(mContext)
        recycleview.addItemDecoration(VerticalItemDecoration(resources.getDimension(R.dimen.SPACE_10).toInt()))
        sortAdapter = SortAdapter()
        recycleview.adapter = sortAdapter
        // The drag listener below swaps entries in this list in step with the adapter's data.
        var list = initAccountInfos()

        recycleview.setLongPressDragEnabled(true)
        recycleview.setOnItemMoveListener(object : OnItemMoveListener {
            override fun onItemDismiss(srcHolder: RecyclerView.ViewHolder?) {

            }

            override fun onItemMove(srcHolder: RecyclerView.ViewHolder?, targetHolder: RecyclerView.ViewHolder?): Boolean {
                // These values are item view types, not positions; a move between items of
                // different types is refused.
                val fromPosition = srcHolder?.itemViewType
                val toPosition = targetHolder?.itemViewType
                if (fromPosition != toPosition) {
                    // 不是同一个类型的Item不能切换位置。
                    return false
                }
                val fromAdapterPosition = srcHolder?.adapterPosition
                val toAdapterPosition = targetHolder?.adapterPosition

                // Both swaps use the same indices, so list and mDatas keep the same order. For
                // example, dragging row 0 onto row 1 swaps both lists at 0 and 1, then calls
                // notifyItemMoved(0, 1).
                Collections.swap(list, fromAdapterPosition!!, toAdapterPosition!!)
                Collections.swap(sortAdapter.mDatas, fromAdapterPosition, toAdapterPosition)
                sortAdapter.notifyItemMoved(fromAdapterPosition, toAdapterPosition)
                return true // 返回true，表示, 处理了并可以换位置
            }

        })
        recycleview.setOnItemStateChangedListener(OnItemStateChangedListener { viewHolder, new_state ->
            when (new_state) {

                OnItemStateChangedListener.ACTION_STATE_DRAG -> {
                    // A dragged row turns gray, and the idle branch sets it back to white.
                    viewHolder.itemView.setBackgroundResource(R.drawable.bg_gray_radius4)
                }
                OnItemStateChangedListener.ACTION_STATE_IDLE -> {
                    viewHolder.itemView.setBackgroundResource(R.drawable.bg_white_radius4)

                    // The order is saved each time a drag ends.
                    AccountManager.instance.saveAccountInfo()
                }
            }
        })
        //设置列表数据
        sortAdapter.updateDatas(list)
    }

    private fun initAccountInfos(): MutableList<AccountInfo> {
        return AccountManager.instance.accountInfos
    }

    // Assigned in initData before any listener that uses it is attached.
    lateinit var sortAdapter: SortAdapter
}
