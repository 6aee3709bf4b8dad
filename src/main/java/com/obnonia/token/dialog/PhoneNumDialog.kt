/*
 * Bottom sheet that lists contentList through PhoneNumAdapter. Choosing a row passes its position
 * to the listener set by setNewPhone and closes the sheet. The list and adapter are built only in
 * onCreate, which runs when the sheet is first shown.
 */
package com.obnonia.token.dialog

import android.content.Context
import android.os.Bundle
import android.widget.LinearLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.obnonia.token.R
import com.obnonia.token.adpter.PhoneNumAdapter
import com.obnonia.token.bean.PhoneNumBean
import com.obnonia.token.interfaces.CheckPhoneListener

class PhoneNumDialog(
    private var mContext: Context,
    private val contentList: ArrayList<PhoneNumBean>
) : BottomSheetDialog(mContext, R.style.dialog) {

    private lateinit var adapter: PhoneNumAdapter
    /**
     * Declared lateinit with no default, so setNewPhone must be called before any row is tapped.
     * Otherwise reading it throws UninitializedPropertyAccessException.
     */
    private lateinit var listenerNew: CheckPhoneListener


    //外部调用
    fun setNewPhone(checkPhoneListener: CheckPhoneListener) {
        listenerNew = checkPhoneListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setCanceledOnTouchOutside(true)
        setContentView(R.layout.pop_phone_num)
        // This dialog's findViewById returns a nullable view, which is why each lookup uses !!.
        findViewById<RecyclerView>(R.id.rv_phoneNum_list)!!
            .addItemDecoration(DividerItemDecoration(mContext, LinearLayout.VERTICAL))
        findViewById<RecyclerView>(R.id.rv_phoneNum_list)!!.layoutManager = LinearLayoutManager(mContext)

        adapter = PhoneNumAdapter(contentList, mContext, object : CheckPhoneListener {

            override fun checkPhone(position: Int) {//选择手机号
                listenerNew.checkPhone(position)
                dismiss()
            }
        })
        findViewById<RecyclerView>(R.id.rv_phoneNum_list)!!.adapter = adapter


    }
}
