/*
 * Wraps the native netapi tunnel: start pushes the stored device details and each connection
 * setting from a Bundle into the native layer and switches it on, then run hands the interface's
 * file descriptor to the native loop on whichever thread runs it. The device details sit in the
 * companion object, so initialize on any instance affects every later start. start must come
 * before run, since run reads the descriptor that start stores last; before that it is 0.
 */
package com.lorlatec.app

import android.os.Bundle

class Tunnel() : Runnable{
    private var fd: Int = 0;
    companion object {
        external fun getTunnelVer():String
        private external fun netInit(app:String, name:String, brand:String, model:String, os:String)
        private external fun netRun(fd:Int)
        private external fun netProperty(key:String):String
        private external fun netOn()
        private external fun netOff()
        /** The app and device details that initialize was last given. */
        private var details = arrayOf("app", "name", "brand", "model", "os")
        /**
         * Loads the library on first use of the companion object, before any external function
         * above can run.
         */
        init {System.loadLibrary("netapi")}
    }

    fun initialize(app:String, name:String, brand:String, model:String, os:String) {
        details = arrayOf(app, name, brand, model, os)
        netInit(app, name, brand, model, os)
    }

    fun getProperty(k:String):String { return netProperty(k) }

    fun stop() { netOff() }

    fun start(fd:Int, bundle: Bundle?) {
        // Re-initialises the native layer on every start, with the details that initialize was
        // last given.
        netInit(details[0], details[1], details[2], details[3], details[4])

        val app = bundle?.getString("app") ?: ""
        val uid = bundle?.getString("uid") ?: ""
        val token = bundle?.getString("token") ?: ""
        val device = bundle?.getString("device") ?: ""
        val version = bundle?.getString("version") ?: ""
        VPNetwork.netOption("App", app)
        VPNetwork.netOption("UID", uid)
        VPNetwork.netOption("Token", token)
        VPNetwork.netOption("Device", device)
        VPNetwork.netOption("Version", version)

        val ip = bundle?.getString("ip") ?: ""
        val host = bundle?.getString("host") ?: ""
        val port = bundle?.getString("port") ?: ""
        // Each absent key gets the same default here as in the service's hive action.
        val dnsProtocol = bundle?.getString("dnsProtocol") ?: "tls"
        val uploadSpeedLimit = bundle?.getString("uploadSpeedLimit") ?: "6400"
        val downloadSpeedLimit = bundle?.getString("downloadSpeedLimit") ?: "0"
        val ipv6Enable = bundle?.getString("ipv6Enable") ?: "off"
        // tlsMode has no default: when the bundle lacks it, no TLSMode option is sent at all.
        val tlsMode = bundle?.getString("tlsMode")

        VPNetwork.netOption("Hive", host)
        VPNetwork.netOption("HiveIP", ip)
        VPNetwork.netOption("HivePort", port)
        VPNetwork.netOption("DNSProtocol", dnsProtocol)
        VPNetwork.netOption("LinkupLimit", uploadSpeedLimit)
        VPNetwork.netOption("LinkdownLimit", downloadSpeedLimit)
        VPNetwork.netOption("IPv6", ipv6Enable)
        if (tlsMode != null)
            VPNetwork.netOption("TLSMode", tlsMode)

        val state = bundle?.getString("state") ?: ""
        VPNetwork.netOption("ForceRouting", state)

        val rules = bundle?.getString("rules") ?: ""
        VPNetwork.netOption("DomainRules", rules)

        val cidrRules = bundle?.getString("cidrRules") ?: ""
        for (rule in cidrRules.split(",")) {
            if (!rule.isBlank())
                VPNetwork.netOption("CIDRRules", rule.trim())
        }

        netOn()

        this.fd = fd
    }

    override fun run() {
        netRun(this.fd)
    }
}
