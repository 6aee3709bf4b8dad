/*
 * Shows a list of token entries in a RecyclerView, each row with a masked name, a binding period,
 * the token and a countdown that restarts itself when it ends. updateInfos replaces the whole
 * list, and onBindViewHolder sets up each row's views, timer and click handlers from its entry. A
 * long press opens a popup that leads to a rename or delete dialog, and the result goes back to
 * the caller through the constructor callbacks, together with the row's position.
 */
package com.obnonia.token.adpter

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.obnonia.token.R
import com.obnonia.token.bean.TokenBean
import com.obnonia.token.dialog.DeleteDialog
import com.obnonia.token.dialog.EditTokenDialog
import com.obnonia.token.popwindow.TokenEditPopupWindow
import com.obnonia.token.ui.CircularProgressBar
import com.obnonia.token.ui.countdown.CountDownText
import com.obnonia.token.utils.StringUtils

class TokenAdapter(
    private val listener: (TokenBean) -> Unit,
    val changeNameListener: (Int, String) -> Unit,
    val deleteListener: (Int) -> Unit,
) : RecyclerView.Adapter<TokenAdapter.TokenViewHolder>() {

  /**
   * Owned by the adapter and replaced only through updateInfos; the positions passed to the
   * callbacks index into this list.
   */
  private val mDatas = mutableListOf<TokenBean>()

  /**
   * Copies the given elements into mDatas, so later changes to the caller's list do not show until
   * this is called again. It then redraws every row.
   */
  @SuppressLint("NotifyDataSetChanged")
  fun updateInfos(datas: List<TokenBean>) {
    mDatas.clear()
    mDatas.addAll(datas)
    notifyDataSetChanged()
  }

  override fun onCreateViewHolder(
      parent: ViewGroup,
      viewType: Int
  ): TokenViewHolder {
    val view = LayoutInflater.from(parent.context).inflate(R.layout.token_item_new, parent, false)
    return TokenViewHolder(view)
  }

  @SuppressLint("SetTextI18n")
  override fun onBindViewHolder(
      holder: TokenViewHolder,
      position: Int
  ) {
    Log.d("aaa", "onBindViewHolder")
    // A restart still pending from the item this holder showed before is dropped.
    holder.restartHandler.removeCallbacksAndMessages(null)
    val info = mDatas[position]
    holder.tvName.text = StringUtils.getStarString2(info.userName, 1, 0) + "(" + info.account + ")"
    // When available is null, none of the visibility or timer setup below runs, so the row keeps
    // whatever state its views already had.
    val available = info.available
    if (available != null) {
      var availableStr: String
      // "-1" is shown as permanent. Any other value is shown as a number followed by the day unit,
      // so "30" is shown as 30 days.
      if (available == "-1") {
        availableStr = "永久"
      } else {
        availableStr = available + "天"
      }
      holder.tvAvailable.text = "绑定有效期：" + availableStr
      // "0" and "-2" hide the token, timer and copy icon and stop the timer. "0" keeps the period
      // line with an expiry hint, while "-2" hides it and says another device holds the binding.
      if (available == "0" || available == "-2") {
        holder.tvToken.visibility = View.GONE
        holder.pbTimer.visibility = View.GONE
        holder.tvTimer.visibility = View.GONE
        holder.tvTimer.stop()
        holder.ivCopy.visibility = View.GONE
        holder.errorHint.visibility = View.VISIBLE
        var hint = ""
        if (available == "0") {
          holder.tvAvailable.visibility = View.VISIBLE
          hint = "已过有效期，请重新绑定"
        } else {
          holder.tvAvailable.visibility = View.GONE
          hint = "此账号已被其他设备绑定"
        }
        holder.errorHint.text = hint
      } else {
        holder.tvToken.visibility = View.VISIBLE
        holder.pbTimer.visibility = View.VISIBLE
        holder.tvTimer.visibility = View.VISIBLE
        holder.tvAvailable.visibility = View.VISIBLE
        holder.ivCopy.visibility = View.VISIBLE
        holder.errorHint.visibility = View.GONE

        holder.tvToken.text = info.token
        val totalTime = info.totalTime
        // The countdown is set up only when both totalTime and remainTime are non-empty. Both are
        // parsed as numbers, and non-numeric text makes toFloat or toLong throw.
        if (!totalTime.isNullOrEmpty()) {
          val remainTime = info.remainTime
          if (!remainTime.isNullOrEmpty()) {
            // The ring's maximum and its starting progress are both set to totalTime, so "30"
            // starts the ring full at 30 of 30.
            holder.pbTimer.setProgressMax(totalTime.toFloat())
            holder.pbTimer.setProgressWithAnimation(totalTime.toFloat())
            holder.tvTimer.setDefaultUnit("")
            // Seconds are turned into milliseconds, so a remainTime of "25" becomes 25000.
            holder.tvTimer.setCount(remainTime.toLong() * 1000)

            // When the countdown ends, the ring is cleared and the timer hidden, and a restart is
            // queued 1000 ms later on this holder's handler. A rebind cancels that restart.
            holder.tvTimer.setOnCountdownEndListener {
              holder.pbTimer.progress = 0f
              holder.tvTimer.stop()
              holder.tvTimer.visibility = View.GONE
              // Restart the countdown from the full period after a short pause
              holder.restartHandler.postDelayed(
                  {
                    // The restart uses the full totalTime, not remainTime, from the entry captured
                    // at bind time. That value was checked to be non-empty before this listener
                    // was set.
                    holder.tvTimer.setCount(info.totalTime!!.toLong() * 1000)
                    holder.tvTimer.visibility = View.VISIBLE
                    holder.tvTimer.start()
                  },
                  1000
              )
            }

            holder.tvTimer.setOnCountdownTickListener { _, countUntilFinished ->
              holder.pbTimer.setProgressWithAnimation(countUntilFinished.toFloat())
            }

            // Holders are recycled; start stops a timer still running from a previously bound row.
            holder.tvTimer.start()
          }
        }
      }
    }
    // Tapping the token or the copy icon copies the token. A long press on either of them, or on
    // the row, opens the popup with the position captured at this bind.
    holder.tvToken.setOnClickListener { copyToken(it, info) }
    holder.tvToken.setOnLongClickListener {
      showPop(holder.itemView, info, position)
      true
    }
    holder.ivCopy.setOnClickListener { copyToken(it, info) }
    holder.ivCopy.setOnLongClickListener {
      showPop(holder.itemView, info, position)
      true
    }
    holder.itemView.setOnLongClickListener {
      Log.d("aaa", "itemView.setOnLongClickListener")
      showPop(it, info, position)
      true
    }
  }

  /**
   * Puts the token on the system clipboard as plain text and shows a short toast.
   */
  private fun copyToken(view:View,info: TokenBean){
    val clipboard = view.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val clip = ClipData.newPlainText("Label", info.token)
    clipboard.setPrimaryClip(clip)
    Toast.makeText(view.context, "复制成功", Toast.LENGTH_SHORT).show()
  }

  /**
   * The popup gets editing disabled for the same "0"/"-2" states. A result of 1 opens the rename
   * dialog, and any other result opens the delete confirmation. Deleting only calls deleteListener
   * and leaves mDatas unchanged.
   */
  private fun showPop(view: View, info: TokenBean, position: Int) {
    val forbidEdit = info.available == "0" || info.available == "-2"
    TokenEditPopupWindow(view.context, !forbidEdit) {
      if (it == 1) {
        EditTokenDialog(view.context, info.userName) { newName ->
          info.userName = newName
          changeNameListener.invoke(position, newName)
          notifyItemChanged(position)
        }.show()
      } else {
        DeleteDialog(view.context) {
          deleteListener.invoke(position)
        }.show()
      }
    }.showPopupWindow(view)
  }

  override fun getItemCount(): Int {
    return mDatas.size
  }

  /**
   * Looks up the row's views once. Each holder has its own handler on the main looper, so queued
   * restarts run on the UI thread.
   */
  class TokenViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val tvName = view.findViewById<TextView>(R.id.name)
    val tvAvailable = view.findViewById<TextView>(R.id.aviable)
    val tvToken = view.findViewById<TextView>(R.id.tv_token)
    val pbTimer = view.findViewById<CircularProgressBar>(R.id.pb_timer)
    val tvTimer = view.findViewById<CountDownText>(R.id.tv_timer)
    val errorHint = view.findViewById<TextView>(R.id.error_hint)
    val ivCopy = view.findViewById<ImageView>(R.id.iv_copy)
    val restartHandler = Handler(Looper.getMainLooper())
  }
}
