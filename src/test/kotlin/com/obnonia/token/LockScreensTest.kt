/*
 * Checks the screens the app opens with: where a start leads for each stored password and
 * fingerprint flag, how the password screen behaves in its setting_pwd modes 1 to 4, and how
 * fingerprint login and the fingerprint setting follow the BiometricPrompt result. Stored state is
 * written and read through QLSpUtils. Device security is set on the keyguard shadow, and each
 * biometric result is fed through ShadowBiometricPrompt after a short idle lets the prompt open.
 */
package com.obnonia.token

import android.app.KeyguardManager
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.obnonia.token.activity.FingerCheckActivity
import com.obnonia.token.activity.MainActivity
import com.obnonia.token.activity.PwdActivity
import com.obnonia.token.dialog.FingerCheckDialog
import com.obnonia.token.utils.QLSpUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LockScreensTest {
    private val prefs get() = QLSpUtils.instance

    @Before
    fun server() {
        Server.url
    }

    /**
     * Marks the device as having a secure lock; the fingerprint tests set this before starting the
     * app.
     */
    private fun screenLock() {
        val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
        keyguard.setIsKeyguardSecure(true)
        keyguard.setIsDeviceSecure(true)
    }

    @Test
    fun startRoutesByStoredState() {
        // With nothing stored, a start opens the password screen in mode 1 to set a password. A
        // stored password gives mode 2, login, and the finger_open flag sends the start to the
        // fingerprint screen instead.
        val setup = startApp()
        assertTrue(setup is PwdActivity)
        assertEquals(1, setup.intent.getIntExtra("setting_pwd", 0))
        assertEquals("设置登录密码", setup.text(R.id.tv_hint))

        prefs.putString("pwd_str", "123456")
        val login = startApp()
        assertEquals(2, login.intent.getIntExtra("setting_pwd", 0))
        assertEquals("输入登录密码", login.text(R.id.tv_hint))

        prefs.putBoolean("finger_open", true)
        assertTrue(startApp() is FingerCheckActivity)
    }

    @Test
    fun firstPasswordNeedsSixDigitsAndOpensTheTokenList() {
        val setup = startApp()
        setup.enterCode("12345")
        setup.tap(R.id.tv_login)
        // Five digits are refused: nothing is started and no password is stored.
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals("", prefs.getString("pwd_str"))

        setup.enterCode("123456")
        setup.tap(R.id.tv_login)
        // Six digits are saved, the token list opens, and the setup screen finishes.
        assertEquals("123456", prefs.getString("pwd_str"))
        assertTrue(follow() is MainActivity)
        assertTrue(setup.isFinishing)
    }

    @Test
    fun loginTakesOnlyTheRightPassword() {
        prefs.putString("pwd_str", "123456")
        val login = startApp()
        // Without fingerprint login, the link back to the fingerprint screen is hidden.
        assertEquals(View.GONE, login.findViewById<View>(R.id.back_finger).visibility)
        login.enterCode("654321")
        login.tap(R.id.tv_login)
        // A wrong password only shows a toast and starts nothing.
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedActivity)

        login.enterCode("123456")
        login.tap(R.id.tv_login)
        assertTrue(follow() is MainActivity)
    }

    @Test
    fun resetModeSavesAndFingerprintModeLinksBack() {
        prefs.putString("pwd_str", "123456")
        val intent = android.content.Intent(app, PwdActivity::class.java)
        // Mode 3 saves the new password at once and sets result code 3.
        val reset = Robolectric.buildActivity(PwdActivity::class.java, intent.putExtra("setting_pwd", 3)).setup().get()
        reset.enterCode("777777")
        reset.tap(R.id.tv_login)
        assertEquals("777777", prefs.getString("pwd_str"))
        assertEquals(3, shadowOf(reset).resultCode)

        val back = Robolectric.buildActivity(PwdActivity::class.java, intent.putExtra("setting_pwd", 4)).setup().get()
        assertEquals(View.VISIBLE, back.findViewById<View>(R.id.back_finger).visibility)
        // Intents started while setting up the screens are cleared, so follow opens the one
        // started by the tap.
        shadowOf(app).clearNextStartedActivities()
        back.tap(R.id.back_finger)
        assertTrue(follow() is FingerCheckActivity)
    }

    @Test
    fun fingerprintLoginFollowsTheDevice() {
        screenLock()
        prefs.putString("pwd_str", "123456")
        prefs.putBoolean("finger_open", true)
        val check = startApp()
        // The short idle lets the screen open its prompt before a result is fed in.
        idle(100)
        // Error 7 is BiometricPrompt's lockout code; it brings the failure toast and the screen
        // stays open.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "locked")
        idle()
        assertEquals("认证失败", ShadowToast.getTextOfLatestToast())
        assertFalse(check.isFinishing)

        // iv_check asks again. Success shows the success toast, opens the token list and finishes
        // the fingerprint screen.
        check.tap(R.id.iv_check)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        assertEquals("验证成功", ShadowToast.getTextOfLatestToast())
        assertTrue(follow() is MainActivity)
        assertTrue(check.isFinishing)

        val again = startApp()
        // go_pwd opens the password screen in mode 4, the mode that links back to fingerprint.
        again.tap(R.id.go_pwd)
        val pwd = follow()
        assertEquals(4, pwd.intent.getIntExtra("setting_pwd", 0))
    }

    @Test
    fun changedPasswordIsTheNextLogin() {
        val main = login()
        main.tap(R.id.iv_menu)
        val settings = follow()
        settings.findViewById<RecyclerView>(R.id.recycleview).row("修改密码").tap()
        val change = follow()
        assertEquals("修改密码", change.text(R.id.tv_title))
        change.type(R.id.et_pwd_one, "111111")
        change.type(R.id.et_pwd_two, "222222")
        change.tap(R.id.tv_sure)
        // Different entries bring the mismatch toast and the screen stays open.
        assertEquals("两次输入密码不相同", ShadowToast.getTextOfLatestToast())
        change.type(R.id.et_pwd_two, "111111")
        change.tap(R.id.tv_sure)
        assertTrue(change.isFinishing)

        // At the next start the old password fails and the new one logs in.
        val next = startApp()
        next.enterCode("123456")
        next.tap(R.id.tv_login)
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast())
        next.enterCode("111111")
        next.tap(R.id.tv_login)
        assertTrue(follow() is MainActivity)
    }

    @Test
    fun fingerprintSettingTurnsOnOnlyAfterTheDeviceSaysYes() {
        screenLock()
        val main = login()
        // the first start on a device with a screen lock offers fingerprint login once
        val offer = ShadowDialog.getLatestDialog()
        assertTrue(offer.isShowing)
        idle(100)
        // Error 10 is the user-cancel code; after it the dialog is cancelled, and finger_hint
        // records that the offer was answered.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "user canceled")
        offer.findViewById<View>(R.id.tv_cancle).tap()
        assertFalse(offer.isShowing)
        assertTrue(prefs.getBoolean("finger_hint"))

        main.tap(R.id.iv_menu)
        val settings = follow()
        val list = settings.findViewById<RecyclerView>(R.id.recycleview)
        // The settings row reports fingerprint login as not enabled.
        assertTrue(list.row("指纹登录").texts().contains("未启用"))
        list.row("指纹登录").tap()
        val setting = follow()
        val switch = setting.findViewById<ImageView>(R.id.iv_swith)
        // createdFromResId tells which icon the switch is showing.
        assertEquals(R.mipmap.close_icon, shadowOf(switch.drawable).createdFromResId)

        switch.tap()
        // The tap alone does not set finger_open; the flag waits for the prompt's answer.
        assertFalse(prefs.getBoolean("finger_open"))
        idle(100)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        // Only after success is the flag stored and the switch shown as open.
        assertTrue(prefs.getBoolean("finger_open"))
        assertEquals(R.mipmap.open_icon, shadowOf(switch.drawable).createdFromResId)
        main.tap(R.id.iv_menu)
        // A fresh settings screen now reports fingerprint login as enabled.
        assertTrue(follow().findViewById<RecyclerView>(R.id.recycleview).row("指纹登录").texts().contains("已启用"))

        // Turning the switch off needs no prompt: the flag and the icon change at once.
        switch.tap()
        assertFalse(prefs.getBoolean("finger_open"))
        assertEquals(R.mipmap.close_icon, shadowOf(switch.drawable).createdFromResId)

        // Only dialogs shown after this point count: with the offer already answered, a new login
        // shows no fingerprint dialog.
        val shown = ShadowDialog.getShownDialogs().size
        login()
        assertFalse(ShadowDialog.getShownDialogs().drop(shown).any { it is FingerCheckDialog })
    }
}
