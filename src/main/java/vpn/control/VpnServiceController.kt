/*
 * Lets the activity drive the VPN service: each setter caches its values in fields and, except
 * setCidrRules, also sends them to the service at once as its own action, while startVpn copies
 * every cached value into a single start intent. Starting goes through the VPN permission:
 * startVpn parks the intent in pendingStart and asks for permission, and onPermissionResult sends
 * whatever is parked. setActivity must come first; without it requestPermission throws and the ?.
 * calls send nothing.
 */
package vpn.control

import android.app.Activity
import android.content.Intent
import android.os.ResultReceiver
import com.lorlatec.app.MainActivity
import com.lorlatec.app.VPNetwork

class VpnServiceController {
    private var activity: MainActivity? = null

    private var app: String? = null
    private var token: String? = null
    private var uid: String? = null
    private var device: String? = null
    private var version: String? = null
    private var ip: String? = null
    private var port: String? = null
    private var host: String? = null
    private var dnsProtocol: String? = null
    private var uploadSpeedLimit: String? = null
    private var downloadSpeedLimit: String? = null
    private var ipv6Enable: String? = null
    private var state: String? = null
    private var rules: String? = null
    private var cidrRules: String? = null
    /**
     * Holds at most one start intent; a second startVpn before the answer replaces the first, and
     * only the latest is sent.
     */
    private var pendingStart: Intent? = null

    fun setActivity(act: MainActivity) {
        activity = act
    }


    /**
     * 请求 VPN Permission
     */
    fun requestPermission(): Boolean {
        // A null intent from prepareIntent means permission is already granted, so the activity's
        // result handler is called directly with RESULT_OK and request code 0, the same code the
        // consent screen's answer comes back with; the !! throws if setActivity was never called.
        val intent = VPNetwork.prepareIntent(activity!!)
        if (intent != null) {
            activity?.startActivityForResult(intent, 0)
        } else {
            activity?.onActivityResult(0, Activity.RESULT_OK, null)
        }
        // Always true, whether or not the consent screen was shown.
        return true
    }

    fun setToken(app: String?, token: String?, uid: String?, device: String?, version: String?) {
        this.app = app
        this.token = token
        this.uid = uid
        this.device = device
        this.version = version

        // Null values are still put as extras; the service then falls back to "" for each.
        activity?.startService(
            Intent(activity, VPNetwork::class.java)
                .setAction("action.set.token")
                .also {
                    it.putExtra("app", app)
                    it.putExtra("token", token)
                    it.putExtra("uid", uid)
                    it.putExtra("device", device)
                    it.putExtra("version", version)
                }
        )
    }

    fun setHive(
        ip: String?,
        port: String?,
        host: String?,
        dnsProtocol: String?,
        uploadSpeedLimit: String?,
        downloadSpeedLimit: String?,
        ipv6Enable: String?
    ) {
        this.ip = ip
        this.host = host
        this.port = port
        this.dnsProtocol = dnsProtocol
        this.uploadSpeedLimit = uploadSpeedLimit
        this.downloadSpeedLimit = downloadSpeedLimit
        this.ipv6Enable = ipv6Enable

        // A null dnsProtocol, uploadSpeedLimit, downloadSpeedLimit or ipv6Enable reaches the
        // service as null and becomes "tls", "6400", "0" or "off" there.
        activity?.startService(
            Intent(activity, VPNetwork::class.java)
                .setAction("action.set.hive")
                .also {
                    it.putExtra("ip", ip)
                    it.putExtra("host", host)
                    it.putExtra("port", port)
                    it.putExtra("dnsProtocol", dnsProtocol)
                    it.putExtra("uploadSpeedLimit", uploadSpeedLimit)
                    it.putExtra("downloadSpeedLimit", downloadSpeedLimit)
                    it.putExtra("ipv6Enable", ipv6Enable)
                }
        )
    }

    fun setRules(rules: String?) {
        this.rules = rules
        activity?.startService(
            Intent(activity, VPNetwork::class.java)
                .setAction("action.set.rules")
                .also {
                    it.putExtra("rules", rules)
                }
        )

    }

    /**
     * Only cached: no action is sent, so the CIDR rules reach the native layer only through the
     * next startVpn.
     */
    fun setCidrRules(cidrRules: String?) {
        this.cidrRules = cidrRules
    }

    fun setForceRouting(state: String?) {
        this.state = state
        activity?.startService(
            Intent(activity, VPNetwork::class.java)
                .setAction("action.set.force.routing")
                .also {
                    it.putExtra("state", state)
                }
        )
    }

    fun startVpn(
        tlsMode: String?,
        routingMode: String?,
        packagesToAllow: ArrayList<String>?,
        packagesToDisallow: ArrayList<String>?,
        receiver: ResultReceiver?,
    ) {
        // The values are copied now, so setter calls made after startVpn but before the permission
        // answer are not in this start; nulls become the service's defaults, such as "6400" for a
        // missing upload limit.
        val intent = Intent(activity, VPNetwork::class.java).setAction("action.start")
        if (receiver != null) intent.putExtra("resultReceiver", receiver)

        intent.putExtra("app", app)
        intent.putExtra("token", token)
        intent.putExtra("uid", uid)
        intent.putExtra("device", device)
        intent.putExtra("version", version)
        intent.putExtra("ip", ip)
        intent.putExtra("port", port)
        intent.putExtra("host", host)
        intent.putExtra("dnsProtocol", dnsProtocol)
        intent.putExtra("uploadSpeedLimit", uploadSpeedLimit)
        intent.putExtra("downloadSpeedLimit", downloadSpeedLimit)
        intent.putExtra("ipv6Enable", ipv6Enable)
        intent.putExtra("tlsMode", tlsMode)
        intent.putExtra("state", state)
        intent.putExtra("rules", rules)
        intent.putExtra("cidrRules", cidrRules)
        intent.putExtra("routingMode", routingMode)
        intent.putExtra("packagesToAllow", packagesToAllow)
        intent.putExtra("packagesToDisallow", packagesToDisallow)

        // The permission request is asynchronous, so the start intent waits for its answer, which
        // onPermissionResult sends it on. A refused permission still sends it, and the receiver
        // gets "2005".
        pendingStart = intent
        requestPermission()
    }

    /** Sends the start intent that waited for the answer to the permission request, if any. */
    fun onPermissionResult() {
        // Nothing happens when no start is parked; clearing it afterwards makes a repeated call
        // send nothing.
        pendingStart?.let { activity?.startService(it) }
        pendingStart = null
    }


    /**
     * When a tunnel is running, the service's shutdown ends the service's process; otherwise the
     * service only stops.
     */
    fun stopVpn() {
        activity?.startService(
            Intent(activity, VPNetwork::class.java).setAction("action.stop")
        )
    }
}
