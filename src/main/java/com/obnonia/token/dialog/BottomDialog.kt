/*
 * Wraps a Material BottomSheetDialog that lists FiledMenu entries in a vertical RecyclerView with
 * dividers and reports the tapped row's position through callBack. The constructor builds the
 * sheet at once through init(), so showDialog can be called straight away. notifyDataChanged
 * refreshes the rows and arms a one-shot close, which fires the next time the adapter reports
 * freshFinish.
 */
package com.obnonia.token.dialog

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.obnonia.token.R
import com.obnonia.token.adpter.FiledMenuAdapter
import com.obnonia.token.bean.FiledMenu

class BottomDialog(
    val mContext: Context,
    val list: List<FiledMenu>,
    val callBack: (Int) -> Unit
) {


    private lateinit var dialog: BottomSheetDialog


    private lateinit var adapter: FiledMenuAdapter

    private fun init() {

        this.dialog = BottomSheetDialog(mContext)

        val root =
            LayoutInflater.from(mContext).inflate(R.layout.dialog_bottom_list, null)

        var list_dialog = root.findViewById<RecyclerView>(R.id.bottomMenu)
        list_dialog.addItemDecoration(DividerItemDecoration(mContext, LinearLayout.VERTICAL))
        list_dialog.layoutManager = LinearLayoutManager(mContext)

        adapter = FiledMenuAdapter(this.list, mContext,
            object : FiledMenuAdapter.ItemClick {
                override fun clickMenuItem(position: Int) {
                    callBack.invoke(position)
                }

                override fun freshFinish() {
                    // needDismiss is true only after notifyDataChanged has run, so a freshFinish
                    // report that comes without a refresh leaves the sheet open. Resetting the
                    // flag before closing means a second report cannot close the sheet again.
                    if (needDismiss) {
                        // 数据刷新完成后只关闭一次弹窗
                        needDismiss = false
                        dismissDialog()
                    }
                }

            })

        list_dialog.adapter = adapter
        dialog.setContentView(root)
    }

    fun showDialog() {
        if (!dialog.isShowing) {
            dialog.show()
        }
    }

    fun dismissDialog() {
        if (dialog != null) {
            dialog.dismiss()
            dialog.cancel()
        }
    }


    private var needDismiss = false

    /**
     * The flag is set before notifying, so it is already armed if the adapter reports freshFinish
     * during this refresh.
     */
    fun notifyDataChanged() {
        needDismiss = true
        adapter.notifyDataSetChanged()

    }


    init {
        init()
    }


}
