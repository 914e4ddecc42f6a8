// Stand-in for what runs around the app on a phone and Robolectric (the Android host here) leaves out:
// the Dart side, which sends method calls on MainActivity's channel, and the Android system, which
// shows the VPN consent dialog to a user who answers it, delivers the app's service intents to
// VPNetwork, and brings up the VPN network once VPNetwork's tun device is established.
package host

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.RouteInfo
import android.os.Looper
import com.lorlatec.app.MainActivity
import com.lorlatec.app.VPNetwork
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowVpnService
import java.net.InetAddress

class Host(private val userConsents: Boolean = true) {
    init {
        ShadowVpnBuilder.latest = null
    }

    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val service: VPNetwork = Robolectric.setupService(VPNetwork::class.java)
    private val app = RuntimeEnvironment.getApplication()
    private val cm = app.getSystemService(ConnectivityManager::class.java)
    private val vpn = ShadowNetwork.newInstance(100)
    private var startId = 0
    private var announced: ShadowVpnBuilder? = null
    var consentDialogs = 0
    private var permissionDialog: Intent? = null

    /** A reply on the channel: a value, or an error code ("notImplemented" for that reply). */
    data class Reply(val value: Any?, val error: String? = null) {
        override fun toString() = error ?: value.toString()
    }

    /** Sends a call as the Dart side does and waits up to waitMs for its first reply. */
    fun call(method: String, arguments: Any? = null, waitMs: Long = 10_000, onReply: (Reply) -> Unit = {}): List<Reply> {
        val replies = mutableListOf<Reply>()
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) = reply(Reply(result))

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = reply(Reply(null, errorCode))

            override fun notImplemented() = reply(Reply(null, "notImplemented"))

            fun reply(r: Reply) {
                synchronized(replies) { replies += r }
                onReply(r)
            }
        }
        activity.flutterEngine.dartExecutor.binaryMessenger.send(MainActivity.CHANNEL, MethodCall(method, arguments), result)
        val deadline = System.currentTimeMillis() + waitMs
        while (true) {
            actAsSystem()
            if (synchronized(replies) { replies.isNotEmpty() } || System.currentTimeMillis() >= deadline) return replies
            Thread.sleep(20)
        }
    }

    /**
     * What the system and the user do with what the app started: the system delivers the service
     * intents at once, and the user then answers the dialogs; then the main looper runs.
     */
    fun actAsSystem() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            service.onStartCommand(intent, 0, ++startId)
        }
        val shadowActivity = shadowOf(activity)
        while (true) {
            val dialog = shadowActivity.nextStartedActivityForResult ?: break
            if (dialog.intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) {
                permissionDialog = dialog.intent
                continue
            }
            consentDialogs++
            if (userConsents) ShadowVpnService.setPrepareResult(null)
            shadowActivity.receiveResult(dialog.intent, if (userConsents) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        }
        val builder = ShadowVpnBuilder.latest
        if (builder?.tun != null && builder !== announced) {
            announced = builder
            vpnUp(builder.addresses, builder.routes)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The user answers the open permission dialog; no results stand for a dismissed one. */
    fun answerPermissionDialog(vararg results: Int) {
        val dialog = permissionDialog!!
        val names = if (results.isEmpty()) arrayOf() else dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)
        val answer = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results)
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, answer)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The VPN network comes up with a tun interface that has these addresses and routes. */
    fun vpnUp(addresses: List<String>, routes: List<String> = emptyList()) {
        shadowOf(cm).addNetwork(vpn, null)
        callbacks().forEach { it.onAvailable(vpn) }
        vpnChanged(addresses, "tun0", routes)
    }

    fun vpnChanged(addresses: List<String>, iface: String, routes: List<String> = emptyList()) {
        val lp = LinkProperties()
        lp.interfaceName = iface
        addresses.forEach { lp.addLinkAddress(LinkAddress(ip(it), it.substringAfter('/').toInt())) }
        routes.forEach {
            val gateway = it.substringAfter(" via ", "")
            lp.addRoute(
                RouteInfo(
                    IpPrefix(ip(it), it.substringAfter('/').substringBefore(' ').toInt()),
                    if (gateway.isEmpty()) ip(if (':' in it) "::" else "0.0.0.0") else ip(gateway),
                    iface,
                    RouteInfo.RTN_UNICAST,
                ),
            )
        }
        shadowOf(cm).setLinkProperties(vpn, lp)
        callbacks().forEach { it.onLinkPropertiesChanged(vpn, lp) }
    }

    fun vpnLost() {
        shadowOf(cm).removeNetwork(vpn)
        callbacks().forEach { it.onLost(vpn) }
    }

    private fun callbacks() = shadowOf(cm).networkCallbacks.toList()

    private fun ip(s: String) = InetAddress.getByName(s.substringBefore('/').substringBefore(' '))
}
