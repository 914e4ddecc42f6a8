/*
 * Bridges a Flutter method channel to native Android services for a VPN app: it forwards tunnel
 * settings and start or stop commands to VpnServiceController, reads device identifiers, hardware
 * sizes, routes and the installed-app list, and switches launcher components. A
 * ConnectivityManager callback registered at construction watches VPN networks and keeps
 * tunnelActive in step, turning a WebView proxy override on or off with it. Slow or callback-based
 * lookups run on worker threads and reply through the UI thread, with AtomicBoolean guards so each
 * Result is answered once. An app-list permission request parks its Result in pendingResult until
 * the host forwards onRequestPermissionsResult.
 */
package com.lorlatec.app

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.MediaDrm
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.os.StatFs
import android.util.Base64

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature

import com.google.android.gms.appset.AppSet
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.ByteArrayOutputStream
import java.net.Inet4Address
import java.util.ArrayList
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

import logging.Logger
import oaid.OaidCallback
import oaid.OaidClient
import vpn.control.VpnServiceController

class NetPlugin(private val activity: Activity) : MethodChannel.MethodCallHandler {

    /**
     * Set after a link update shows only expected tun addresses; a later mismatching update
     * consumes it to call requestPermission once, and onLost clears it.
     */
    private var pendingReconnect = false
    /**
     * True from onAvailable until onLost, or until a tun link carries an address outside the
     * expected pair; get_status reports it and "on" uses it to decide whether tlsMode is passed.
     */
    private var tunnelActive = false
    private val tag = "[marx][native]"
    /**
     * Resolved on first use and then cached: true only if the package manager knows this
     * permission name, since getPermissionInfo throws for an undefined one.
     */
    private val appListPermissionDefined = lazy {
        try {
            activity.packageManager.getPermissionInfo("com.android.permission.GET_INSTALLED_APPS", 0)
            true
        } catch (_: Exception) {
            false
        }
    }
    private val vpnManager = VpnServiceController()
    private val tunnel = Tunnel()
    /**
     * Result of the app-list permission request in flight; answered false if another request
     * replaces it, and cleared in onRequestPermissionsResult.
     */
    private var pendingResult: MethodChannel.Result? = null
    /**
     * Stays null when the WebView lacks PROXY_OVERRIDE, which makes startProxy and stopProxy do
     * nothing.
     */
    private var proxy: ProxyController? = null

    init {
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val cb = object : ConnectivityManager.NetworkCallback() {
            // Any VPN network becoming available marks the tunnel active and installs the proxy
            // before its link addresses are checked.
            override fun onAvailable(network: Network) {
                tunnelActive = true
                startProxy()
            }

            override fun onLinkPropertiesChanged(
                network: Network,
                linkProperties: LinkProperties,
            ) {
                // Ignores updates while the tunnel is judged inactive, and any link whose
                // interface name does not contain tun.
                if (!tunnelActive) return
                if (linkProperties.interfaceName?.contains("tun") != true) return
                for (addr in linkProperties.linkAddresses) {
                    val addrString = addr.toString()
                    tunnelActive = listOf("100.64.164.6/29", "2000::10:10:10:6/124")
                        .contains(addrString)
                    if (tunnelActive) continue
                    stopProxy()
                    if (pendingReconnect) vpnManager.requestPermission()
                    pendingReconnect = false
                    break
                }
                if (!tunnelActive) return
                // Setting this marks that a matching tunnel was seen, which lets a later mismatch
                // call requestPermission once.
                pendingReconnect = true
                startProxy()
            }

            // Losing the VPN network resets both flags, so a later tunnel starts without a queued
            // permission request.
            override fun onLost(network: Network) {
                tunnelActive = false
                pendingReconnect = false
                stopProxy()
            }
        }
        // The request keeps VPN-transport networks and removes NOT_VPN, which a default request
        // carries, so the callbacks fire only for VPN networks.
        cm?.registerNetworkCallback(
            NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build(),
            cb,
        )
    }

    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        // Set on every call so each branch below, including the permission requests, finds the
        // controller holding the activity.
        vpnManager.setActivity(activity as MainActivity)
        when (call.method) {
            "init" -> {
                // Missing arguments are passed as empty strings rather than null.
                tunnel.initialize(
                    call.argument<String>("app") ?: "",
                    call.argument<String>("device_name") ?: "",
                    call.argument<String>("device_brand") ?: "",
                    call.argument<String>("device_model") ?: "",
                    call.argument<String>("device_os_version") ?: "",
                )
                result.success(null)
            }

            "on" -> {
                // tlsMode is forwarded only while no tunnel is active; with one active the
                // controller receives null.
                val tlsMode = if (!tunnelActive) call.argument<String>("tlsMode") else null
                val routingMode = call.argument<String>("routingMode")
                val include = call.argument<ArrayList<String>>("packagesToAllow")
                val exclude = call.argument<ArrayList<String>>("packagesToDisallow")
                val h = Handler(Looper.getMainLooper())
                // Shared by the receiver and the timer so whichever fires first answers the Result
                // and the other does nothing.
                val replied = AtomicBoolean(false)
                // Replies once with the start result; the delayed fallback below replies "0" otherwise
                val receiver =
                    object : ResultReceiver(h) {
                        override fun onReceiveResult(
                            resultCode: Int,
                            resultData: Bundle?,
                        ) {
                            if (replied.compareAndSet(false, true)) {
                                result.success(resultCode.toString())
                            }
                        }
                    }
                // The timer is posted before startVpn, so it runs even if the controller never
                // reports; a result code arriving after 6000 ms is discarded by the guard.
                h.postDelayed({ if (replied.compareAndSet(false, true)) result.success("0") }, 6000)
                vpnManager.startVpn(tlsMode, routingMode, include, exclude, receiver)
            }

            "off" -> {
                vpnManager.stopVpn()
                result.success(null)
            }

            "googleServicesAvailable" -> {
                // True only for ConnectionResult.SUCCESS; every other status, such as an update
                // being required, maps to false.
                val status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity)
                result.success(status == ConnectionResult.SUCCESS)
            }

            "get_app_set_id" -> {
                try {
                    // Each listener answers once; the catch covers a synchronous throw from
                    // getClient or the request itself, so the Result is still answered with null.
                    AppSet.getClient(activity).getAppSetIdInfo()
                        .addOnSuccessListener { info ->
                            result.success(info.id)
                        }
                        .addOnFailureListener { e ->
                            Logger.error(tag, e.toString())
                            result.success(null)
                        }
                } catch (e: Exception) {
                    Logger.error(tag, e.toString())
                    result.success(null)
                }
            }

            "get_drm_id" -> {
                // The DRM lookup runs off the main thread, and any exception it throws yields
                // null.
                runInBackground(result, null, DrmIdProvider)
            }

            "get_oaid" -> {
                // Guards against the client calling back more than once, or calling back and then
                // throwing into the catch, so the Result is answered at most once.
                val replied = AtomicBoolean(false)
                // getOaid starts on a new thread and its callbacks may arrive on any thread;
                // replyOnce moves the reply to the UI thread.
                Thread {
                        try {
                            OaidClient.getOaid(
                                activity,
                                object : OaidCallback {
                                    override fun onOaid(oaid: String?) {
                                        replyOnce(replied, result, oaid)
                                    }

                                    override fun onError(exception: Exception?) {
                                        Logger.error(tag, exception.toString())
                                        replyOnce(replied, result, null)
                                    }
                                },
                            )
                        } catch (e: Exception) {
                            Logger.error(tag, e.toString())
                            replyOnce(replied, result, null)
                        }
                    }
                    .start()
            }

            "get_hw_specs" -> {
                runInBackground(result, null) {
                    // If the service is unavailable, memInfo keeps its default totalMem of zero.
                    val memInfo = ActivityManager.MemoryInfo()
                    val activityManager = activity.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                    activityManager?.getMemoryInfo(memInfo)
                    // Total size of the data partition in bytes, or 0 if StatFs throws.
                    val totalDisk = try {
                        val stat = StatFs(Environment.getDataDirectory().path)
                        stat.totalBytes
                    } catch (_: Exception) {
                        0L
                    }
                    mapOf(
                        "ram" to memInfo.totalMem,
                        "disk" to totalDisk,
                    )
                }
            }

            "get_status" -> {
                // Reports the flag kept by the network callback set up in init.
                result.success(tunnelActive)
            }

            "get_routes" -> {
                result.success(getRoutes())
            }

            "request_app_list_permission" -> {
                // Answers false at once when the permission is undefined on this device or already
                // granted, so no dialog is shown.
                if (!isAppListPermissionNeeded()) {
                    result.success(false)
                    return
                }
                // A request already waiting is answered false and replaced, so at most one Result
                // is pending.
                pendingResult?.success(false)
                pendingResult = result
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf("com.android.permission.GET_INSTALLED_APPS"),
                    PERM_REQUEST_APP_LIST,
                )
            }

            "app_list_permission_needed" -> {
                result.success(isAppListPermissionNeeded())
            }

            "access" -> {
                vpnManager.requestPermission()
                result.success(null)
            }

            "get_tunnel_version" -> {
                // Read through the Tunnel class, not the instance set up by init.
                result.success(Tunnel.getTunnelVer())
            }

            "tunnel_property" -> {
                val key = call.argument<String>("key")
                // A missing key is looked up as an empty string.
                result.success(tunnel.getProperty(key ?: ""))
            }

            "set_cidr_rules" -> {
                val cidrRules = call.argument<String>("cidrRules")
                // The rule string goes to the controller as received, or null if the argument is
                // absent.
                vpnManager.setCidrRules(cidrRules)
                result.success(null)
            }

            "set_rules" -> {
                val rules = call.argument<String>("rules")
                vpnManager.setRules(rules)
                result.success(null)
            }

            "set_hive" -> {
                val ip = call.argument<String>("ip")
                val port = call.argument<String>("port")
                val hive = call.argument<String>("hive")
                val dnsProtocol = call.argument<String>("dnsProtocol")
                val uploadSpeedLimit = call.argument<String>("uploadSpeedLimit")
                val downloadSpeedLimit = call.argument<String>("downloadSpeedLimit")
                val ipv6Enable = call.argument<String>("ipv6Enable")
                // All seven values are passed as received strings; ports and speed limits are not
                // parsed here.
                vpnManager.setHive(
                    ip,
                    port,
                    hive,
                    dnsProtocol,
                    uploadSpeedLimit,
                    downloadSpeedLimit,
                    ipv6Enable,
                )
                result.success(null)
            }

            "set_token" -> {
                val app = call.argument<String>("app")
                val token = call.argument<String>("token")
                val uid = call.argument<String>("uid")
                val device = call.argument<String>("device")
                val version = call.argument<String>("version")
                vpnManager.setToken(app, token, uid, device, version)
                result.success(null)
            }

            "set_force_routing" -> {
                val state = call.argument<String>("state")
                vpnManager.setForceRouting(state)
                result.success(null)
            }

            "getInstalledApps" -> {
                // Any exception during the scan answers an empty list instead of null.
                runInBackground(result, emptyList<Any>()) {
                    val pm =
                        activity.packageManager
                    val packageName = activity.packageName
                    pm.getInstalledApplications(PackageManager.GET_META_DATA)
                        .mapNotNull { appInfo ->
                            if (appInfo.packageName == packageName) {
                                return@mapNotNull null
                            }
                            val launchIntent = pm.getLaunchIntentForPackage(appInfo.packageName)
                            // Packages without a launch intent are kept only if they declare
                            // activities and request INTERNET; one lacking either, or whose
                            // package info cannot be read, is dropped.
                            if (launchIntent == null) {
                                try {
                                    val pkg =
                                        pm.getPackageInfo(
                                            appInfo.packageName,
                                            PackageManager.GET_ACTIVITIES or
                                                PackageManager.GET_PERMISSIONS,
                                        )
                                    val hasActivities =
                                        pkg.activities.orEmpty().isNotEmpty()
                                    val requestedPermissions =
                                        pkg.requestedPermissions.orEmpty()
                                    val hasInternet =
                                        requestedPermissions.contains(Manifest.permission.INTERNET)
                                    if (!hasActivities || !hasInternet) {
                                        return@mapNotNull null
                                    }
                                } catch (_: Exception) {
                                    return@mapNotNull null
                                }
                            }
                            val appName = pm.getApplicationLabel(appInfo).toString()
                            val version =
                                try {
                                    // versionName may be null, which also becomes "N/A".
                                    pm.getPackageInfo(appInfo.packageName, 0).versionName
                                        ?: "N/A"
                                } catch (_: Exception) {
                                    "N/A"
                                }
                            // An icon that fails to load or encode leaves an empty string rather
                            // than dropping the app.
                            var iconBase64 = ""
                            try {
                                val icon = pm.getApplicationIcon(appInfo)
                                iconBase64 = drawableToBase64(icon)
                            } catch (_: Exception) {
                            }
                            // Here system means only that there is no launch intent, not the
                            // ApplicationInfo system flag.
                            val isSystem = launchIntent == null
                            mapOf(
                                "name" to appName,
                                "package" to appInfo.packageName,
                                "version" to version,
                                "icon" to iconBase64,
                                "isSystem" to isSystem,
                            )
                        }
                }
            }

            "changeIcon" -> {
                val pm = activity.packageManager
                val packageName = activity.packageName

                // The channel argument must be a plain string; the cast throws for any other type.
                val source = call.arguments as String
                val component =
                    ComponentName(
                        packageName,
                        "com.lorlatec.app.MainActivity",
                    )
                // Only the two known source strings pick an alias; any other answers
                // INVALID_SOURCE before any component changes.
                val componentMasterApp =
                    if (source == "cham") {
                        ComponentName(
                            packageName,
                            "com.lorlatec.app.MainActivityMasterApp",
                        )
                    } else if (source == "lorlatec") {
                        ComponentName(
                            packageName,
                            "com.lorlatec.app.MainActivityMasterApp2",
                        )
                    } else {
                        result.error("INVALID_SOURCE", "Unknown source: $source", null)
                        return
                    }

                // Enable the selected icon
                pm.setComponentEnabledSetting(
                    componentMasterApp,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP,
                )

                // Disable the default icon
                pm.setComponentEnabledSetting(
                    component,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP,
                )

                // Disable the other icon, which an earlier call may have enabled
                pm.setComponentEnabledSetting(
                    ComponentName(
                        packageName,
                        if (source == "cham") "com.lorlatec.app.MainActivityMasterApp2" else "com.lorlatec.app.MainActivityMasterApp",
                    ),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP,
                )

                result.success(null)
            }

            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * Returns the drawable as a base64 PNG with no line breaks; a BitmapDrawable's own bitmap is
     * used, and any other drawable is drawn onto a new ARGB_8888 bitmap at its intrinsic size.
     */
    fun drawableToBase64(drawable: Drawable): String {
        val bitmap =
            if (drawable is BitmapDrawable) {
                drawable.bitmap
            } else {
                // Drawables with no intrinsic size, such as a plain color, report -1; that falls
                // back to 1, so a 1x1 bitmap is drawn instead of createBitmap throwing on a
                // non-positive size.
                val width = drawable.intrinsicWidth.takeIf { it > 0 } ?: 1
                val height = drawable.intrinsicHeight.takeIf { it > 0 } ?: 1
                val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bmp)
                drawable.setBounds(0, 0, canvas.width, canvas.height)
                drawable.draw(canvas)
                bmp
            }
        val stream = ByteArrayOutputStream()
        // PNG is lossless, so the quality value 100 is ignored by the encoder.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        val byteArray = stream.toByteArray()
        return Base64.encodeToString(byteArray, Base64.NO_WRAP)
    }

    /**
     * A function object so it can be passed straight to runInBackground as compute.
     */
    private object DrmIdProvider : () -> Any? {
        override fun invoke(): Any? {
            // Scheme UUID for the MediaDrm session, built from its two 64-bit halves.
            val schemeUuid = UUID(-1301668207276963122L, -6645017420763422227L)
            // The constructor throws if the scheme is unsupported on this device; runInBackground
            // turns that into null.
            val drm = MediaDrm(schemeUuid)
            try {
                val ba = drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID)
                return Base64.encodeToString(ba, Base64.NO_WRAP)
            } finally {
                try {
                    drm.close()
                } catch (_: Exception) {
                }
            }
        }
    }

    private fun isAppListPermissionDefined(): Boolean = appListPermissionDefined.value

    /**
     * Needed only when the permission exists on the device and is not yet granted; on devices
     * without it this is always false.
     */
    private fun isAppListPermissionNeeded(): Boolean =
        isAppListPermissionDefined() &&
            ContextCompat.checkSelfPermission(
                activity,
                "com.android.permission.GET_INSTALLED_APPS",
            ) != PackageManager.PERMISSION_GRANTED

    /**
     * Called by the host activity with the platform result; other request codes are ignored.
     */
    fun onRequestPermissionsResult(
        requestCode: Int,
        grantResults: IntArray,
    ) {
        when (requestCode) {
            PERM_REQUEST_APP_LIST -> {
                // An empty grantResults, which the platform gives when the request is cancelled,
                // counts as denied.
                val given = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
                pendingResult?.success(given)
                pendingResult = null
            }
        }
    }

    fun onVpnPermissionResult() {
        vpnManager.onPermissionResult()
    }

    fun startProxy() {
        // The controller is fetched lazily, and only where the WebView supports proxy override.
        if (proxy == null && WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            proxy = ProxyController.getInstance()
        }

        // Clears any current override first, so the repeated calls from onAvailable and link
        // updates each start from a cleared state.
        stopProxy()

        try {
            proxy?.let { proxy ->
                val config =
                    ProxyConfig.Builder()
                        .apply {
                            // Routes all WebView traffic through an HTTP proxy on the loopback
                            // address, port 9876.
                            addProxyRule("http://127.0.0.1:9876")
                        }
                        .build()

                // Callbacks run inline on the calling thread through runInline, and the
                // completion listener does nothing.
                proxy.setProxyOverride(config, { runInline(it) }, {})
            }
        } catch (e: Exception) {
            Logger.error(tag, e.toString())
        }
    }

    /**
     * Also called from startProxy before each new override; with no controller it does nothing.
     */
    fun stopProxy() {
        try {
            proxy?.clearProxyOverride({ runInline(it) }, {})
        } catch (e: Exception) {
            Logger.error(tag, e.toString())
        }
    }

    /**
     * Executor that runs each task at once on the thread that submits it.
     */
    private fun runInline(runnable: Runnable) {
        runnable.run()
    }

    /**
     * Returns the routes of every network known to [ConnectivityManager],
     * each with its destination, gateway, flags and interface name.
     */
    private fun getRoutes(): List<Any?> {
        val cm =
            activity.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return emptyList()

        val out = mutableListOf<Any?>()
        for (network in cm.allNetworks) {
            // Networks whose link properties are no longer available are skipped.
            val lp = cm.getLinkProperties(network) ?: continue
            val iface = lp.interfaceName
            for (route in lp.routes) {
                val isHost = route.destination.prefixLength == if (route.destination.address is Inet4Address) 32 else 128
                val flags =
                    buildString {
                        append("U")
                        if (route.hasGateway()) append("G")
                        if (isHost) append("H")
                    }
                // gateway is null when the route has none; otherwise it is the gateway's textual
                // address.
                out.add(
                    mapOf(
                        "destination" to route.destination.toString(),
                        "gateway" to (if (route.hasGateway()) route.gateway else null)?.hostAddress,
                        "flags" to flags,
                        "interface_name" to iface,
                    ),
                )
            }
        }
        return out
    }

    /**
     * Runs compute on a new thread and answers on the UI thread, where MethodChannel.Result must
     * be used; a thrown Exception is logged and errorDefault is sent instead.
     */
    private fun runInBackground(
        result: MethodChannel.Result,
        errorDefault: Any?,
        compute: () -> Any?,
    ) {
        Thread {
                val value =
                    try {
                        compute()
                    } catch (e: Exception) {
                        Logger.error(tag, e.toString())
                        errorDefault
                    }
                activity.runOnUiThread { result.success(value) }
            }
            .start()
    }

    /**
     * The first caller wins; later calls with the same flag do nothing.
     */
    private fun replyOnce(
        replied: AtomicBoolean,
        result: MethodChannel.Result,
        value: String?,
    ) {
        if (replied.compareAndSet(false, true)) {
            activity.runOnUiThread { result.success(value) }
        }
    }

    companion object {
        /**
         * Request code matched in onRequestPermissionsResult to hand the grant back to
         * pendingResult.
         */
        private const val PERM_REQUEST_APP_LIST = 9101
    }
}
