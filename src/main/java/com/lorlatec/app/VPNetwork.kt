/*
 * Runs the VPN as a VpnService driven by intents: onStartCommand maps each action to building the
 * tun interface, to shutting down, or to pushing settings straight into the native layer through
 * netOption. establishVpn configures the interface from the start bundle and hands its descriptor
 * to a new Tunnel, which is started on the calling thread and run on a fresh one. tunnel and
 * tunInterface hold the current session, and start results go back to the caller's ResultReceiver
 * as numeric codes.
 */
package com.lorlatec.app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.os.ResultReceiver
import android.system.OsConstants
import androidx.annotation.Keep
import logging.Logger
import kotlin.system.exitProcess

@Keep
class VPNetwork : VpnService() {
    companion object {
        /**
         * prepareIntent: returns the intent asking for VPN permission, or null if already granted
         */
        fun prepareIntent(context: Context): Intent? {
            return VpnService.prepare(context)
        }

        /**
         * Sets one named native option; Tunnel.start uses it too, and the set actions call it
         * whether or not a tunnel is running.
         */
        external fun netOption(key: String, value: String)

        init {
            System.loadLibrary("netapi")
        }
    }

    /**
     * A non-null tunnel is what makes shutdown end the process instead of only stopping the
     * service.
     */
    private var tunnel: Tunnel? = null
    private var tunInterface: ParcelFileDescriptor? = null
    private var tunnelThread: Thread? = null

    private val tag = "[marx][network]"

    /**
     * Called only outside the included mode, because VpnService.Builder rejects mixing allowed and
     * disallowed applications; with an empty or unknown mode only this app is excluded and the
     * package list is ignored.
     */
    private fun applyExclusions(
        builder: Builder,
        routingMode: String,
        packages: List<String>
    ) {
        // Always exclude our own package
        try {
            builder.addDisallowedApplication(packageName)
        } catch (e: PackageManager.NameNotFoundException) {
            Logger.warn(tag, "Failed to disallow $packageName: ${e.message}")
        }

        // In "split_tun_apps_excluded" mode, exclude all given apps
        if (routingMode == "split_tun_apps_excluded") {
            for (pkg in packages) {
                try {
                    builder.addDisallowedApplication(pkg)
                } catch (e: Exception) {
                    Logger.warn(tag, "Failed to disallow $pkg: ${e.message}")
                }
            }
        }
    }

    /**
     * The code string is used twice, parsed as the result code and stored under "code", so "2006"
     * arrives as resultCode 2006; with a null receiver nothing is sent.
     */
    private fun sendResult(receiver: ResultReceiver?, code: String) {
        if (receiver != null) {
            val bundle = Bundle()
            bundle.putString("code", code)
            receiver.send(code.toInt(), bundle)
        }
    }

    private fun establishVpn(bundle: Bundle?, resultReceiver: ResultReceiver?) {
        val builder = Builder()
        builder.setSession("VPN")
        builder.setMtu(1500)

        builder.allowFamily(OsConstants.AF_INET)
        builder.addDnsServer("100.64.164.3")
        builder.addAddress("100.64.164.6", 29)
        builder.addRoute("0.0.0.0", 1)
        builder.addRoute("128.0.0.0", 1)

        // IPv6 is only set up when ipv6Enable is "on"
        val ipv6Enable = bundle?.getString("ipv6Enable") ?: "off"
        if (ipv6Enable == "on") {
            builder.allowFamily(OsConstants.AF_INET6)
            builder.addAddress("2000::10:10:10:6", 124)
            builder.addRoute("::", 1)
            builder.addRoute("8000::", 1)
        }

        // ── Per-app routing ──────────────────────────────────────────────────
        // routingMode:
        //   "split_tun_apps_included"   → only selected apps routed through VPN
        //   "split_tun_apps_excluded"   → all apps except selected route through VPN
        val routingMode = bundle?.getString("routingMode") ?: ""
        val packagesToAllow = bundle?.getStringArrayList("packagesToAllow") ?: emptyList<String>()
        val packagesToDisallow = bundle?.getStringArrayList("packagesToDisallow") ?: emptyList<String>()

        when (routingMode) {
            "split_tun_apps_included" -> {
                // allowBypass lets apps opt out of the VPN themselves; an allowed package that is
                // not installed is logged and skipped, and the others are still added.
                builder.allowBypass()
                for (pkg in packagesToAllow) {
                    try {
                        builder.addAllowedApplication(pkg)
                    } catch (e: PackageManager.NameNotFoundException) {
                        Logger.errorWithCause("VPN", "Package not found: $pkg", e)
                    }
                }
            }
            else -> {
                applyExclusions(builder, routingMode, packagesToDisallow)
            }
        }

        // null makes the VPN follow whatever the system's default network is.
        builder.setUnderlyingNetworks(null)

        try {
            // establish returns null when the app lacks VPN permission, reported as 2005; any
            // exception in this block, including one from Tunnel.start, is reported as 2006.
            val tun = builder.establish()
            if (tun == null) {
                sendResult(resultReceiver, "2005")
                return
            }

            // A tunnel from an earlier start is stopped, and its interface closed, before both are
            // replaced.
            tunnel?.stop()
            tunInterface?.close()
            tunInterface = tun

            // Tunnel.start switches the native layer on synchronously here, before the thread
            // calls run with the descriptor that start stored, which is the order Tunnel needs.
            val t = Tunnel()
            tunnel = t
            t.start(tun.fd, bundle)

            val th = Thread(t)
            tunnelThread = th
            th.start()

            // Code 0 is sent once the thread is started, without waiting for the native loop.
            sendResult(resultReceiver, "0")
        } catch (e: Exception) {
            sendResult(resultReceiver, "2006")
            Logger.error(tag, "startVPN establish failed: $e")
        }
    }

    private fun shutdown() {
        val t = tunnel
        // Only a started session ends the process; with no tunnel, only stopSelf runs. Each
        // cleanup step has its own try, so a failing stop still lets the interface close.
        if (null != t) {
            try {
                t.stop()
            } catch (e: Exception) {
                Logger.warn(tag, e.toString())
            }

            try {
                tunInterface?.close()
                tunInterface = null
            } catch (e: Exception) {
                Logger.warn(tag, e.toString())
            }
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            // Force exit the entire process
            exitProcess(0)
        } else
            stopSelf()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onCreate() {
        super.onCreate()
    }

    /**
     * The system calls onRevoke when the VPN permission is withdrawn, such as when another VPN
     * takes over, and the session is then torn down as for action.stop.
     */
    override fun onRevoke() {
        super.onRevoke()
        shutdown()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            // A null intent or an unknown action is only logged below, and super.onStartCommand is
            // returned either way.
            if (intent == null) throw Exception("intent is null")

            when (intent.action) {
                "action.start" -> {
                    val resultReceiver: ResultReceiver? =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            intent.getParcelableExtra(
                                "resultReceiver",
                                ResultReceiver::class.java
                            )
                        } else {
                            @Suppress("DEPRECATION")
                            intent.getParcelableExtra("resultReceiver")
                        }

                    val bundle = intent.extras?.let { Bundle(it) }
                    establishVpn(bundle, resultReceiver)
                }

                "action.stop" -> shutdown()

                "action.set.token" -> {
                    val app = intent.getStringExtra("app")
                    val uid = intent.getStringExtra("uid")
                    val token = intent.getStringExtra("token")
                    val device = intent.getStringExtra("device")
                    val version = intent.getStringExtra("version")
                    netOption("App", app ?: "")
                    netOption("UID", uid ?: "")
                    netOption("Token", token ?: "")
                    netOption("Device", device ?: "")
                    netOption("Version", version ?: "")
                }

                "action.set.hive" -> {
                    val ip = intent.getStringExtra("ip")
                    val port = intent.getStringExtra("port")
                    val host = intent.getStringExtra("host")
                    val dnsProtocol = intent.getStringExtra("dnsProtocol")
                    val uploadSpeedLimit = intent.getStringExtra("uploadSpeedLimit")
                    val downloadSpeedLimit = intent.getStringExtra("downloadSpeedLimit")
                    val ipv6Enable = intent.getStringExtra("ipv6Enable")

                    // These update the native options at once; this action sends no TLSMode and no
                    // action carries CIDR rules, so those change only on the next start.
                    netOption("Hive", host ?: "")
                    netOption("HiveIP", ip ?: "")
                    netOption("HivePort", port ?: "")
                    netOption("DNSProtocol", dnsProtocol ?: "tls")
                    netOption("LinkupLimit", uploadSpeedLimit ?: "6400")
                    netOption("LinkdownLimit", downloadSpeedLimit ?: "0")
                    netOption("IPv6", ipv6Enable ?: "off")
                }

                "action.set.force.routing" -> {
                    val state = intent.getStringExtra("state")
                    netOption("ForceRouting", state ?: "")
                }

                "action.set.rules" -> {
                    val rules = intent.getStringExtra("rules")
                    netOption("DomainRules", rules ?: "")
                }

                else -> throw Exception("unimplemented")
            }
        } catch (e: Exception) {
            Logger.error(tag, "onStartCommand failed: $e")
        }
        return super.onStartCommand(intent, flags, startId)
    }
}
