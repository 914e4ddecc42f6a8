package com.lorlatec.app

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import host.Host
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.security.Permission

/** The one reply that a call gets. */
fun Host.value(method: String, arguments: Any? = null): Any? = call(method, arguments).single().value

fun key(k: String) = mapOf("key" to k)

/** The status that block asked the process to exit with, or null; the exit itself is refused. */
fun exitStatusOf(block: () -> Unit): Int? {
    var status: Int? = null
    System.setSecurityManager(
        object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}

            override fun checkExit(s: Int) {
                status = s
                throw SecurityException("exit $s")
            }
        },
    )
    try {
        block()
    } catch (_: SecurityException) {
    } finally {
        System.setSecurityManager(null)
    }
    return status
}

/** Installs a package on the device: launchable, or with activities and INTERNET as asked. */
fun install(name: String, version: String?, launchable: Boolean = false, activities: Boolean = false, internet: Boolean = false) {
    val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    pm.installPackage(
        PackageInfo().apply {
            packageName = name
            versionName = version
            applicationInfo = ApplicationInfo().apply { packageName = name }
            if (activities) this.activities = arrayOf(ActivityInfo().apply { this.name = "$name.Main"; packageName = name })
            if (internet) requestedPermissions = arrayOf(android.Manifest.permission.INTERNET)
        },
    )
    if (launchable) {
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(name)
        pm.addResolveInfoForIntent(main, ResolveInfo().apply { activityInfo = ActivityInfo().apply { this.name = "$name.Main"; packageName = name } })
    }
}
