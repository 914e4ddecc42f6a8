package com.lorlatec.app

import host.Host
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
