/*
 * Drives the add-account flow in Robolectric against the token server started by the test harness.
 * Step one checks the account and ID card; step two picks the area code and number, requests an
 * SMS code and binds. Each test logs in through the password screen, then opens started activities
 * one by one with follow. Replies arrive on another thread, so assertions use await, which runs
 * the main looper until the condition holds. Server.count over the server's printed lines shows
 * whether a request was sent.
 */
package com.obnonia.token

import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.king.app.updater.service.DownloadService
import com.obnonia.token.activity.AddSecodeActivity
import com.obnonia.token.activity.AddSecodeNewActivity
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
class AddAccountTest {

    /**
     * Touching Server.url starts the server once for the run and sets the token.server system
     * property before any activity makes a request.
     */
    @Before
    fun server() {
        Server.url
    }

    /**
     * This is null until a popup with a tv_content view has been shown.
     */
    private fun shownHint() = shadowOf(app).latestPopupWindow?.contentView?.findViewById<TextView>(R.id.tv_content)?.text?.toString()

    /**
     * The text that the hint popup shows after [action]. It may have closed by itself already: the
     * spinning loading dialog moves the main thread's clock on while replies are awaited.
     */
    private fun hint(action: () -> Unit): String {
        // The earlier text is kept so that a hint left over from a previous action is not taken as
        // this action's answer.
        val before = shownHint()
        action()
        await("the hint popup") { shownHint().let { it != before && !it.isNullOrEmpty() } }
        // One more second of main-thread time must close the popup, so each hint is also checked
        // to hide by itself.
        idle(1000)
        assertFalse(shadowOf(app).latestPopupWindow.isShowing)
        return shownHint()!!
    }

    private fun stepOne(): Activity {
        login().tap(R.id.iv_add)
        return follow()
    }

    private fun Activity.check(account: String, idCard: String) {
        type(R.id.et_account, account)
        type(R.id.et_id_card, idCard)
        tap(R.id.tv_sure)
    }

    /** The code button counts down in seconds from the server's 60. */
    private fun Activity.assertCountsDown(id: Int) {
        await("the countdown") { text(id).matches(Regex("\\d+s")) }
        val seconds = text(id).removeSuffix("s").toInt()
        // The text must be digits plus s, for example 60s. The range 58..60 allows for clock time
        // used while the code was requested, and one idle second must lower it by exactly one.
        assertTrue(seconds in 58..60)
        idle(1000)
        assertEquals("${seconds - 1}s", text(id))
    }

    private fun sheet(): RecyclerView {
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet.isShowing)
        // Either sheet layout is accepted: the number and area sheet has rv_phoneNum_list, and the
        // menu sheet has bottomMenu.
        return sheet.findViewById<RecyclerView>(R.id.rv_phoneNum_list) ?: sheet.findViewById<RecyclerView>(R.id.bottomMenu)
    }

    @Test
    fun stepOneChecksTheAccountAndIdCard() {
        // The server holds 80001234 as already bound, while both accounts are also saved on this
        // device.
        Server.bind("80001234", "+86-13800000000")
        saveAccount("80001234", "+86-13800000000", "张三丰")
        saveAccount("80005678", "+852-98765432", "李小龙")
        val first = stepOne()
        assertEquals("添加账号", first.text(R.id.tv_title))
        // With the ID card field left empty, tapping sure sends no Protocol 1 request, so the
        // count must stay the same.
        val checks = Server.count("Protocol 1")
        first.type(R.id.et_account, "80005678")
        first.tap(R.id.tv_sure)
        assertEquals(checks, Server.count("Protocol 1"))

        // A wrong ID card and an already bound account each end with their own hint and no step
        // two.
        assertEquals("账号或身份证有误", hint { first.check("80005678", "440301198805050000") })
        assertEquals("该账号已绑定", hint { first.check("80001234", "110101199003071234") })

        // The right pair opens step two, which receives the account as an intent extra.
        first.check("80005678", "440301198805051234")
        await("step 2") { shadowOf(app).peekNextStartedActivity() != null }
        val second = follow()
        assertTrue(second is AddSecodeNewActivity)
        assertEquals("80005678", second.intent.getStringExtra("account"))
    }

    @Test
    fun stepTwoBindsWithTheSmsCodeAndTheListShowsIt() {
        // already on this device, but bound elsewhere: binding again replaces it
        saveAccount("80001234", "+86-13800000000", "张三丰")
        val main = login()
        main.tap(R.id.iv_add)
        val first = follow()
        first.check("80001234", "110101199003071234")
        await("step 2") { shadowOf(app).peekNextStartedActivity() != null }
        val second = follow()
        // The numbers come from the server, so the test waits until tv_phoneNum is filled; the
        // bound +86-13800000000 shows as +86 and 13800000000.
        await("the numbers") { second.text(R.id.tv_phoneNum).isNotEmpty() }
        assertEquals("13800000000", second.text(R.id.tv_phoneNum))
        assertEquals("+86", second.text(R.id.tvAreaCode))

        second.tap(R.id.llChangeArea)
        // Only the first text of each row is compared, so the five areas must appear in this
        // order.
        assertEquals(listOf("CHN + 86", "HK + 852", "MAC + 853", "TW + 886", "SG + 65"), sheet().rows().map { it[0] })
        sheet().row("MAC").tap()
        assertEquals("+853", second.text(R.id.tvAreaCode))
        second.tap(R.id.iv_change)
        sheet().row("61234567").tap()
        assertEquals("61234567", second.text(R.id.tv_phoneNum))
        // Picking a number also sets its area: choosing 61234567 moves the code from the just
        // chosen +853 to +852.
        assertEquals("+852", second.text(R.id.tvAreaCode))

        second.tap(R.id.tv_getCheckNum)
        second.assertCountsDown(R.id.tv_getCheckNum)
        // A seven-digit code is refused with a hint, and the screen stays open.
        second.type(R.id.et_vervify, "1234567")
        assertEquals("验证码错误", hint { second.tap(R.id.tv_sure) })

        // Server.smsCode waits for and returns the code the server printed for that number.
        second.type(R.id.et_vervify, Server.smsCode("+852-61234567"))
        second.tap(R.id.tv_sure)
        await("binding") { second.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(second).resultCode)
        // Only the chosen number remains for 80001234 on this device, replacing the +86 number
        // saved earlier.
        assertEquals(listOf("+852-61234567"), AccountManager.instance.accountInfos.filter { it.account == "80001234" }.map { it.telPhone })
        // Robolectric does not deliver results between activities by itself, so step two's
        // RESULT_OK is handed to step one by hand, which must then finish.
        shadowOf(first).receiveResult(second.intent, shadowOf(second).resultCode, null)
        assertTrue(first.isFinishing)

        // comeBack pauses and resumes the list. The test then waits for a row showing the account
        // with its masked name and a six-digit code.
        main.comeBack()
        val list = main.findViewById<RecyclerView>(R.id.recycleview)
        await("the new row's code") { list.rows().any { row -> row.contains("张**(80001234)") && row.any { it.matches(Regex("\\d{6}")) } } }
    }

    @Test
    fun olderStepTwoTakesAreaNumberAndCode() {
        login()
        val intent = Intent(app, AddSecodeActivity::class.java).putExtra("account", "80005678")
        val step = Robolectric.buildActivity(AddSecodeActivity::class.java, intent).setup().get()
        step.type(R.id.et_tel, "98765432")
        val asked = Server.count("Protocol 2")
        step.tap(R.id.tv_get)
        // Tapping tv_get here sends no Protocol 2 request, so the count stays the same.
        assertEquals(asked, Server.count("Protocol 2"))

        step.tap(R.id.tvAreaCode)
        val menu = ShadowDialog.getLatestDialog()
        // This menu lists two areas, each row as a name and a code.
        assertEquals(listOf(listOf("中国", "+86"), listOf("中国香港", "+852")), sheet().rows())
        sheet().row("中国香港").tap()
        // Choosing an area closes the menu, sets the code and clears the number typed before.
        assertFalse(menu.isShowing)
        assertEquals("+852", step.text(R.id.tvAreaCode))
        assertEquals("", step.text(R.id.et_tel))

        step.type(R.id.et_tel, "98765432")
        step.tap(R.id.tv_get)
        step.assertCountsDown(R.id.tv_get)
        step.type(R.id.et_vervify, Server.smsCode("+852-98765432"))
        step.tap(R.id.tv_sure)
        await("binding") { step.isFinishing }
        // The saved account's telPhone joins the area code and the number with a hyphen.
        assertEquals("+852-98765432", AccountManager.instance.isAccountContain("80005678")!!.telPhone)
    }

    @Test
    fun unreachableServerClosesLoadingAndShowsTheError() {
        val first = stepOne()
        // Server.down stops the server for the block and starts it again afterwards, so the
        // request fails with a refused connection.
        Server.down {
            val error = hint { first.check("80005678", "440301198805051234") }
            // The hint carries OkHttp's connection error text, and the loading dialog must already
            // be closed.
            assertTrue(error, error.contains("Failed to connect"))
            assertFalse(ShadowDialog.getLatestDialog().isShowing)
        }
    }

    @Test
    fun updateCheckSaysLatestOrDownloadsTheNewVersion() {
        login().tap(R.id.iv_menu)
        follow().findViewById<RecyclerView>(R.id.recycleview).row("版本更新").tap()
        // With the data file as loaded, the update check answers with the already-latest toast.
        await("the answer") { ShadowToast.getTextOfLatestToast() == "已是最新版本" }

        val data = Server.data.readText()
        // Raising latestVersion to 1.0.6 in the data file makes the next start offer an update;
        // the finally block restores the file for later tests.
        Server.data.writeText(data.replace("\"latestVersion\": \"1.0.5\"", "\"latestVersion\": \"1.0.6\""))
        try {
            // Android binds AppUpdater's download service for the app
            val service = Robolectric.setupService(DownloadService::class.java)
            // Registering the service on the shadow lets the app's bind call reach the real
            // DownloadService.
            shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, DownloadService::class.java), service.onBind(null))
            login()
            await("the version dialog") { ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_content)?.text?.isNotEmpty() == true }
            val dialog: Dialog = ShadowDialog.getLatestDialog()
            assertEquals("1. 修复已知问题\n2. 提升稳定性", dialog.findViewById<TextView>(R.id.tv_content).text.toString())
            dialog.findViewById<TextView>(R.id.bt_version_ok).tap()
            await("the progress dialog") { ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvProgress) != null }
            // The download must fetch the APK exactly once and end with the download-done toast.
            await("the download") { Server.count("GET /token-1.0.6.apk") == 1 && ShadowToast.getTextOfLatestToast() == "下载完成" }
        } finally {
            Server.data.writeText(data)
        }
    }
}
