package com.obnonia.token

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obnonia.token.activity.SplashActivity
import com.obnonia.token.bean.AccountInfo
import com.obnonia.token.ui.CodeEditView
import com.obnonia.token.utils.AccountManager
import com.obnonia.token.utils.CommonUtils
import com.obnonia.token.utils.QLSpUtils
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** The token-server stand-in of stubs/, started once for the test run on a free port with a copy of its data. */
object Server {
    val output = CopyOnWriteArrayList<String>()
    val data: File = File.createTempFile("accounts", ".json").apply { deleteOnExit() }
    val url: String

    private var process: Process
    /**
     * Port 0 asks the OS for a free port. The socket is closed again so the server can take that
     * port.
     */
    private val port = ServerSocket(0).use { it.localPort }

    init {
        // Tests write to this copy, never to stubs/accounts.json.
        data.writeText(File("stubs/accounts.json").readText())
        url = "http://127.0.0.1:$port"
        System.setProperty("token.server", url)
        process = launch(port, data, output)
    }

    /** Runs [block] while the stand-in is down, as if the server could not be reached. */
    fun down(block: () -> Unit) {
        process.destroy()
        // This waits for the exit so the port is free. The finally block relaunches on the same
        // port and data.
        process.waitFor()
        try {
            block()
        } finally {
            process = launch(port, data, output)
        }
    }

    fun post(vararg fields: Pair<String, String>): JSONObject {
        val body = RequestBody.create(MediaType.get("application/json"), JSONObject(mapOf(*fields)).toString())
        OkHttpClient().newCall(Request.Builder().url(url).post(body).build()).execute().use {
            return JSONObject(it.body()!!.string())
        }
    }

    /** The code last "texted" to [tel], as the stand-in printed it after [before] lines. */
    fun smsCode(tel: String, before: Int = 0): String {
        // Lines printed before [before] are skipped, so an older code for the same number is not
        // taken.
        val sent = { output.drop(before).lastOrNull { it.startsWith("SMS to $tel: ") } }
        waitFor("an SMS code for $tel", 5) { sent() != null }
        return sent()!!.substringAfterLast(' ')
    }

    /** Binds an account to a device as the SMS steps do. */
    fun bind(account: String, tel: String, device: String = CommonUtils.getIMEINew(app)) {
        // The count is taken before the code request, so only the code that request sends is read.
        val before = output.size
        post("Protocol" to "2", "account" to account, "tel" to tel)
        post("Protocol" to "3", "account" to account, "tel" to tel, "checkID" to device, "IdentifyingCode" to smsCode(tel, before))
    }

    fun count(prefix: String) = output.count { it.startsWith(prefix) }
}

/** Kept outside Server, whose threads could not reach it while it starts. */
private fun launch(port: Int, data: File, output: MutableList<String>): Process {
    // The startup line must come after this point, so a relaunch is not satisfied by the first
    // launch's line.
    val started = output.size
    val process = ProcessBuilder("python3", "stubs/token_server.py", "--port", "$port", "--data", data.path)
        .redirectErrorStream(true).start()
    // The Python process is killed when the JVM exits, even after failing tests.
    Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
    // Output is read all the time, so the pipe never fills. The thread is a daemon, so it does not
    // hold the JVM open.
    Thread { process.inputStream.bufferedReader().forEachLine { output.add(it) } }.apply { isDaemon = true }.start()
    waitFor("the stand-in to start") { output.drop(started).any { it.startsWith("token-server stand-in") } }
    return process
}

val app get() = RuntimeEnvironment.getApplication()

/**
 * This moves the paused main looper's clock by millis and runs what falls due; 0 runs only what is
 * due now.
 */
fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Polls [done] on this thread until it holds; a time-out tells the stand-in's last lines. */
fun waitFor(what: String, seconds: Long = 10, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what; the stand-in said ${Server.output.takeLast(4)}" }
        Thread.sleep(20)
    }
}

/** Runs the main thread until [done] holds, while replies of the stand-in come in. */
fun await(what: String, done: () -> Boolean) = waitFor(what) { idle(); done() }

private val controllers = WeakHashMap<Activity, ActivityController<Activity>>()

/** Opens the activity that the app started last, as Android would. */
fun follow(): Activity {
    // This takes the intent off the queue, so each call opens the next started activity.
    val intent: Intent = shadowOf(app).nextStartedActivity ?: error("no activity was started")
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<Activity>
    val controller = Robolectric.buildActivity(type, intent).setup()
    controllers[controller.get()] = controller
    return controller.get()
}

/** The user comes back to this activity from the ones it opened. */
fun Activity.comeBack() {
    controllers.getValue(this).pause().resume()
}

fun startApp(): Activity {
    Robolectric.buildActivity(SplashActivity::class.java).setup()
    return follow()
}

/** Saves an account as the add steps do, to the accounts stored for this test's app. */
fun saveAccount(account: String, tel: String, userName: String) {
    AccountManager.instance.initAccount()
    AccountManager.instance.addAccount(AccountInfo("示例证券交易账户", account, tel, userName))
}

/** Logs in with the password on a start of the app; returns the token list. */
fun login(password: String = "123456"): Activity {
    QLSpUtils.instance.putString("pwd_str", password)
    val pwd = startApp()
    pwd.enterCode(password)
    pwd.tap(R.id.tv_login)
    return follow()
}

fun Activity.enterCode(code: String) = (findViewById<CodeEditView>(R.id.codeEditView).getChildAt(0) as EditText).setText(code)

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

fun Activity.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)

fun Activity.tap(id: Int) = findViewById<View>(id).tap()

/** A finger's tap: down and up on the view, so a view that is not clickable takes no click. */
fun View.tap() {
    val time = SystemClock.uptimeMillis()
    dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
    dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 1f, 1f, 0))
    // A click is posted on ACTION_UP, so the main thread is run before this returns.
    idle(100)
}

fun View.texts(): List<String> = when {
    visibility != View.VISIBLE -> emptyList()
    this is TextView -> listOf(text.toString())
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

/** The rows a list shows now, each as its visible texts. */
fun RecyclerView.rows(): List<List<String>> {
    // Pending layout runs first. Only rows laid out as children are counted.
    idle(20)
    return (0 until childCount).map { getChildAt(it).texts() }
}

fun RecyclerView.row(text: String): View = (0 until childCount).map { getChildAt(it) }.first { row -> row.texts().any { it.contains(text) } }
