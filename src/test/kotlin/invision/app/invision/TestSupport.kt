package invision.app.invision

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.talteren.VpmRNNativeAndroidSdkLibraryModule
import com.talteren.VpmRNNativeAndroidSdkLibraryPackage
import com.twilio.chat.CallbackListener
import com.twilio.chat.Channel
import com.twilio.chat.ChatClient
import invision.app.invision.helper.ApiUtils
import invision.app.invision.helper.TwilioHelper
import invision.app.invision.helper.VetsChatClient
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.lang.reflect.Proxy
import vets.backend.BackendServer

/**
 * The backend stand-in, started once per test JVM on a free loopback port and reached through vets.api.url. Retrofit
 * answers on the main thread only on a Dalvik VM, as the app runs; Robolectric's JVM is told it is one.
 */
object Backend {
    val server: BackendServer by lazy {
        System.setProperty("java.vm.name", "Dalvik")
        BackendServer.start(0).also { System.setProperty("vets.api.url", it.baseUrl()) }
    }
}

/** Runs the main looper until [cond] holds; Retrofit answers arrive from OkHttp's threads. */
fun waitUntil(timeoutMs: Long = 10000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** The result that [call] hands its listener, waited for. */
fun <T> await(call: (CallbackListener<T>) -> Unit): T {
    var out: T? = null
    call(object : CallbackListener<T>() { override fun onSuccess(result: T) { out = result } })
    waitUntil { out != null }
    return out!!
}

/** Lays [rv] out tall enough for every row and returns the row views. */
fun rows(rv: RecyclerView): List<View> {
    rv.measure(0, 0); rv.layout(0, 0, 1000, 5000)
    return (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
}

fun toast(): String? = ShadowToast.getTextOfLatestToast()

/** Intents broadcast with [action] from now on. */
fun broadcasts(action: String): MutableList<Intent> {
    val seen = mutableListOf<Intent>()
    RuntimeEnvironment.getApplication().registerReceiver(object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) { seen.add(i) }
    }, IntentFilter(action))
    return seen
}

/** The host app's part: registers the package, takes its module, makes an activity current and calls @ReactMethods. */
class Host {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val context = ReactApplicationContext(activity.application)
    val module = VpmRNNativeAndroidSdkLibraryPackage().createNativeModules(context)[0] as VpmRNNativeAndroidSdkLibraryModule

    init {
        Backend.server
        val helper = TwilioHelper::class.java.getDeclaredField("twilioHelper")
        helper.isAccessible = true
        helper.set(null, null)
        VetsChatClient.token = ""
        context.onResume(activity)
    }

    fun call(name: String, vararg args: Any?): Host {
        val method = module.javaClass.declaredMethods.single { it.name == name && it.isAnnotationPresent(ReactMethod::class.java) }
        method.isAccessible = true
        method.invoke(module, *args)
        return this
    }

    /** Logs in as JavaScript does; the owner is unique per [email]. */
    fun login(email: String = "owner${System.nanoTime()}@pets.test", environment: String = "development"): Host {
        val sync = broadcasts("SYNC")
        call("initializeChat", "Ann", "Lee", email, "udid-1", "push-token", "api-key-1", environment)
        waitUntil { sync.isNotEmpty() }
        return this
    }

    fun next(): Intent? = shadowOf(activity).nextStartedActivity
}

private inline fun <reified T> bridged(crossinline answer: (String, Any?) -> Any?): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, a -> answer(m.name, a?.get(0)) } as T

/** A JavaScript array of objects as the bridge hands it to a @ReactMethod. */
fun jsArray(vararg items: Map<String, Any?>): ReadableArray = bridged { method, index ->
    if (method == "size") items.size else bridged<ReadableMap> { m, key ->
        val item = items[index as Int]
        when (m) { "hasKey" -> key in item; "isNull" -> item[key] == null; else -> item[key] }
    }
}

/** A vet's own chat client, logged in through the backend's user/login. */
fun vetClient(email: String = "sarah.smith@vets.test", password: String = "vet-pass-1"): ChatClient {
    Backend.server
    val body = ApiUtils.getApiClient().login(hashMapOf<String, Any>("email" to email, "password" to password)).execute().body()!!
    return chatClient(body.data!!.twilioToken)
}

fun chatClient(token: String): ChatClient =
    await { ChatClient.create(RuntimeEnvironment.getApplication(), token, ChatClient.Properties.Builder().createProperties(), it) }

fun ChatClient.channel(sid: String): Channel = await { channels.getChannel(sid, it) }
