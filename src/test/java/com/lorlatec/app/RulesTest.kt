package com.lorlatec.app

import android.content.pm.PackageManager
import android.content.pm.PermissionInfo
import android.content.pm.ServiceInfo
import host.Host
import host.ShadowVpnBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules that the method calls rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val matching = listOf("100.64.164.6/29", "2000::10:10:10:6/124")

    @Test
    fun linkChangesCountOnlyForAnAvailableTun() {
        val host = Host()
        host.vpnChanged(matching, "tun0")
        assertEquals(false, host.value("get_status"))
        host.vpnUp(matching)
        host.vpnChanged(listOf("192.0.2.1/24"), "wlan0")
        assertEquals(true, host.value("get_status"))
        host.vpnUp(matching + "192.0.2.1/24")
        assertEquals(false, host.value("get_status"))
    }

    @Test
    fun aForeignAddressAfterAMatchingTunAsksForAccessOnce() {
        val host = Host(userConsents = false)
        assertEquals(false, host.value("get_status"))
        host.vpnUp(listOf("192.0.2.1/24"))
        host.actAsSystem()
        assertEquals(0, host.consentDialogs)
        host.vpnUp(matching)
        host.vpnChanged(listOf("192.0.2.1/24"), "tun0")
        host.vpnChanged(listOf("192.0.2.1/24"), "tun0")
        host.actAsSystem()
        assertEquals(1, host.consentDialogs)
        assertEquals(false, host.value("get_status"))
    }

    @Test
    fun routingModesChooseTheAppsOfTheTunnel() {
        install("com.example.browser", null)
        val listed = arrayListOf("com.example.browser", "com.example.missing")
        val host = Host()
        host.call("on", mapOf("routingMode" to "split_tun_apps_included", "packagesToAllow" to listed, "packagesToDisallow" to listed))
        var builder = ShadowVpnBuilder.latest!!
        assertEquals(listOf(listOf("com.example.browser"), listOf<String>(), true), listOf(builder.allowed, builder.disallowed, builder.bypass))
        host.call("on", mapOf("routingMode" to "split_tun_apps_excluded", "packagesToAllow" to listed, "packagesToDisallow" to listed))
        builder = ShadowVpnBuilder.latest!!
        assertEquals(listOf(listOf<String>(), listOf(app.packageName, "com.example.browser"), false), listOf(builder.allowed, builder.disallowed, builder.bypass))
        host.call("on", mapOf("routingMode" to "all", "packagesToDisallow" to listed))
        assertEquals(listOf(app.packageName), ShadowVpnBuilder.latest!!.disallowed)
    }

    @Test
    fun startCodesTellWhyTheTunnelIsDown() {
        assertEquals("2005", Host(userConsents = false).value("on"))
        val declared = app.packageManager.getServiceInfo(android.content.ComponentName(app, VPNetwork::class.java), 0)
        shadowOf(app.packageManager).addOrUpdateService(ServiceInfo(declared).apply { permission = null })
        assertEquals("2006", Host().value("on"))
    }

    @Test
    fun hiveDefaultsApplyAndIpv6FollowsItsSetting() {
        val host = Host()
        host.call("set_hive", mapOf("ip" to "203.0.113.7"))
        host.call("on", mapOf("tlsMode" to "strict"))
        val expected = mapOf("DNSProtocol" to "tls", "LinkupLimit" to "6400", "LinkdownLimit" to "0", "IPv6" to "off", "TLSMode" to "strict")
        expected.forEach { (k, v) -> assertEquals(k, v, host.value("tunnel_property", key(k))) }
        assertEquals(listOf("100.64.164.6/29"), ShadowVpnBuilder.latest!!.addresses)
        host.call("set_hive", mapOf("ip" to "203.0.113.7", "ipv6Enable" to "on"))
        host.call("on")
        val builder = ShadowVpnBuilder.latest!!
        assertEquals(matching, builder.addresses)
        assertEquals(listOf("0.0.0.0/1", "128.0.0.0/1", "::/1", "8000::/1"), builder.routes)
    }

    @Test
    fun stopWithoutATunnelOnlyStopsTheService() {
        val host = Host()
        assertNull(exitStatusOf { host.call("off") })
        assertTrue(shadowOf(host.service).isStoppedBySelf)
    }

    @Test
    fun revokeTearsTheTunnelDown() {
        val host = Host()
        host.call("on")
        assertEquals(0, exitStatusOf { host.service.onRevoke() })
        assertEquals("off", host.value("tunnel_property", key("State")))
    }

    @Test
    fun appListPermissionRequestsAreAnsweredOnce() {
        shadowOf(app.packageManager).addPermissionInfo(PermissionInfo().apply { name = "com.android.permission.GET_INSTALLED_APPS" })
        val host = Host()
        assertEquals(true, host.value("app_list_permission_needed"))
        val first = host.call("request_app_list_permission", waitMs = 0)
        assertEquals("com.android.permission.GET_INSTALLED_APPS", shadowOf(host.activity).lastRequestedPermission.requestedPermissions.single())
        // A second request while the dialog is open answers both false.
        val second = host.call("request_app_list_permission", waitMs = 0)
        assertEquals(listOf(false, false), first.map { it.value } + second.map { it.value })
        host.answerPermissionDialog(PackageManager.PERMISSION_GRANTED)
        assertEquals(listOf(1, 1), listOf(first.size, second.size))
        val granted = host.call("request_app_list_permission", waitMs = 0)
        host.answerPermissionDialog(PackageManager.PERMISSION_GRANTED)
        val dismissed = host.call("request_app_list_permission", waitMs = 0)
        host.answerPermissionDialog()
        assertEquals(listOf(true, false), granted.map { it.value } + dismissed.map { it.value })
    }
}
