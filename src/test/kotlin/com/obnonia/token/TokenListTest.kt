/*
 * Robolectric tests for the token screens: each test stores accounts, has the test server bind
 * some of them, logs in and checks the token list, then drives taps, long presses, dialogs and
 * drags through the real views. State persists across screens within a test, since several tests
 * log in a second time to see that a change was kept. Helpers such as login, follow, rows, texts,
 * idle and await come from elsewhere in the test sources. The token-list tests use tokenList to
 * wait until codes appear before asserting.
 */
package com.obnonia.token

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obnonia.token.activity.AgreenMentActivity
import com.obnonia.token.activity.HelpCenterActivity
import com.obnonia.token.activity.PwdActivity
import com.obnonia.token.ui.CircularProgressBar
import com.obnonia.token.utils.AccountManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TokenListTest {

    @Before
    fun server() {
        // Reading Server.url before every test initializes Server before any test body calls it.
        Server.url
    }

    /**
     * All of the main, settings and sort screens are read through this one id, so .list works on
     * each of them.
     */
    private val Activity.list get() = findViewById<RecyclerView>(R.id.recycleview)

    /** The token list once every bound row shows its code. */
    private fun tokenList(vararg bound: String): Activity {
        val main = login()
        // Only the number of accounts passed is used. Only rows with a six-digit text count, so
        // tokenList("80001234", "80005678") waits for exactly two coded rows while expired or
        // elsewhere-bound rows stay codeless.
        await("token codes") { main.list.rows().count { row -> row.any { it.matches(Regex("\\d{6}")) } } == bound.size }
        return main
    }

    /**
     * The server binding and the local account are both needed, because a row shows a code only
     * for an account the server knows.
     */
    private fun bindAndSave(account: String, tel: String, userName: String) {
        Server.bind(account, tel)
        saveAccount(account, tel, userName)
    }

    @Test
    fun tokenListShowsCodesValidityAndCountdown() {
        bindAndSave("80001234", "+86-13800000000", "张三丰")
        bindAndSave("80005678", "+852-98765432", "李小龙")
        bindAndSave("80009999", "+86-13900000000", "王五")
        bindAndSave("80002468", "+86-13700000000", "赵六")
        // A second bind of 80002468 with another device makes that row show the bound-elsewhere
        // notice checked below, instead of a code.
        Server.bind("80002468", "+86-13700000000", "another-phone")
        // the stand-in's codes follow the real clock: start with at least 5 s of the period left
        while (System.currentTimeMillis() / 1000 % 30 >= 25) Thread.sleep(200)
        // Only two rows get codes, because 80009999 is expired and 80002468 is bound elsewhere.
        val main = tokenList("80001234", "80005678")

        val row = main.list.row("80001234")
        // Names are masked after their first character, one star per remaining character, so 张三丰
        // becomes 张**.
        assertTrue(row.texts().containsAll(listOf("张**(80001234)", "绑定有效期：365天")))
        assertTrue(main.list.row("80005678").texts().contains("绑定有效期：永久"))
        assertEquals(listOf("王*(80009999)", "绑定有效期：0天", "已过有效期，请重新绑定"), main.list.row("80009999").texts())
        assertEquals(listOf("赵*(80002468)", "此账号已被其他设备绑定"), main.list.row("80002468").texts())

        val timer = row.findViewById<TextView>(R.id.tv_timer)
        val ring = row.findViewById<CircularProgressBar>(R.id.pb_timer)
        val left = timer.text.toString().toInt()
        // The ring's progress holds the same count of seconds that the timer text shows, and both
        // fall by one per idled second.
        assertEquals(left.toFloat(), ring.progress)
        idle(1000)
        assertEquals("${left - 1}", timer.text.toString())
        assertEquals(left - 1f, ring.progress)

        val asked = Server.count("Protocol 4 80001234")
        // Idling two seconds past zero must trigger a further server request for this account's
        // code.
        idle((left + 2) * 1000L)
        await("a new code at 0") { Server.count("Protocol 4 80001234") > asked }

        main.onBackPressed()
        // The first back press only warns with a toast, and the second one finishes the activity.
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun tappingTheCodeOrTheIconCopiesIt() {
        bindAndSave("80005678", "+852-98765432", "李小龙")
        val row = tokenList("80005678").list.row("80005678")
        val code = row.findViewById<TextView>(R.id.tv_token).text.toString()
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        row.findViewById<View>(R.id.tv_token).tap()
        assertEquals(code, clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast())
        // Clearing first proves that the icon tap itself copied the code, not the earlier tap.
        clipboard.clearPrimaryClip()
        row.findViewById<View>(R.id.iv_copy).tap()
        assertEquals(code, clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun renamedAccountIsShownAndKept() {
        bindAndSave("80001234", "+86-13800000000", "张三丰")
        val main = tokenList("80001234")
        // A long press opens a popup window whose edit item brings up the rename dialog.
        main.list.row("80001234").performLongClick()
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.tv_edit).tap()
        val dialog = ShadowDialog.getLatestDialog()
        val name = dialog.findViewById<EditText>(R.id.et_account)
        // The counter shows the name's length against 14, so 张三丰 gives 3/14 and 我的证券账户 gives 6/14.
        assertEquals("3/14", dialog.findViewById<TextView>(R.id.tv_num).text.toString())
        // An empty name is refused with a toast, and the dialog stays open.
        name.setText("")
        dialog.findViewById<View>(R.id.tv_sure).tap()
        assertEquals("请输入账号名称", ShadowToast.getTextOfLatestToast())
        name.setText("我的证券账户")
        assertEquals("6/14", dialog.findViewById<TextView>(R.id.tv_num).text.toString())
        dialog.findViewById<View>(R.id.tv_sure).tap()
        assertFalse(dialog.isShowing)
        assertTrue(main.list.row("80001234").texts().contains("我*****(80001234)"))

        // A fresh login still shows the new name, so the rename was stored and not only drawn.
        assertTrue(tokenList("80001234").list.row("80001234").texts().contains("我*****(80001234)"))
    }

    @Test
    fun deletedAccountIsGoneAndStaysGone() {
        // The account is only saved locally, not bound on the server, yet it still gets a row to
        // delete.
        saveAccount("80009999", "+86-13900000000", "王五")
        val main = login()
        assertEquals(View.VISIBLE, main.list.visibility)
        main.list.row("80009999").performLongClick()
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.tv_delete).tap()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_sure).tap()
        assertEquals(View.GONE, main.list.visibility)

        // A fresh login must also show no rows, and the stored account list must be empty.
        assertEquals(View.GONE, login().list.visibility)
        assertTrue(AccountManager.instance.accountInfos.isEmpty())
    }

    @Test
    fun settingsListItsRowsAndExitLocks() {
        val main = login()
        main.tap(R.id.iv_menu)
        val settings = follow()
        assertEquals(listOf(listOf("账号排序"), listOf("修改密码"), listOf("版本更新")), settings.list.rows())
        assertEquals("版本1.0.5", settings.text(R.id.tvVersion))
        settings.tap(R.id.login_out)
        val lock = follow()
        assertTrue(lock is PwdActivity)
        // Exit opens the password screen with setting_pwd set to 2 and finishes the settings
        // screen.
        assertEquals(2, lock.intent.getIntExtra("setting_pwd", 0))
        assertTrue(settings.isFinishing)
    }

    @Test
    fun draggedOrderIsSavedAndShown() {
        saveAccount("80009999", "+86-13900000000", "王五")
        saveAccount("80005678", "+852-98765432", "李小龙")
        val main = login()
        main.tap(R.id.iv_menu)
        follow().list.row("账号排序").tap()
        val sort = follow()
        assertEquals("账号排序", sort.text(R.id.tv_title))
        val list = sort.list
        assertEquals(listOf(listOf("李**(80005678)"), listOf("王*(80009999)")), list.rows())

        val first = list.getChildAt(0)
        val x = first.width / 2f
        val y = first.top + first.height / 2f
        val down = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        // Holding the press for 700 ms lets the long press start a drag before any move arrives.
        idle(700)
        // Four moves of half a row each carry the first row down two rows' heights, past the
        // second row.
        for (step in 1..4) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + step * first.height / 2f, 0))
            idle(50)
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + 2 * first.height, 0))
        idle(1000)
        assertEquals(listOf("80009999", "80005678"), AccountManager.instance.accountInfos.map { it.account })
        // rows bound again, as on scrolling, show the order that was saved
        list.adapter!!.notifyDataSetChanged()
        assertEquals(listOf(listOf("王*(80009999)"), listOf("李**(80005678)")), list.rows())

        // A new login's list shows the dragged order too, first text of each row.
        val shown = login().list.rows().map { it[0] }
        assertEquals(listOf("王*(80009999)", "李**(80005678)"), shown)
    }

    @Test
    fun helpAndAgreementScreensShowTheirTitles() {
        // Each screen starts on its own intent and must show its title and close on back.
        for ((screen, title) in listOf(HelpCenterActivity::class.java to "帮助中心", AgreenMentActivity::class.java to "协议内容")) {
            val activity = Robolectric.buildActivity(screen, Intent(app, screen)).setup().get()
            assertEquals(title, activity.text(R.id.tv_title))
            activity.tap(R.id.iv_back)
            assertTrue(activity.isFinishing)
        }
    }
}
