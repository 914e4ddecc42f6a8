// Stand-ins for the device's VPN facility, DRM module and address format, which Robolectric lacks:
// Robolectric shadows, listed in src/test/resources/robolectric.properties.
package host

import android.Manifest
import android.content.ComponentName
import android.net.LinkAddress
import android.media.MediaDrm
import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.net.Inet6Address
import java.security.SecureRandom

/** VpnService.Builder: records what the app gives it and establishes a tun device once consent is given. */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    val addresses = mutableListOf<String>()
    val routes = mutableListOf<String>()
    val dnsServers = mutableListOf<String>()
    val allowed = mutableListOf<String>()
    val disallowed = mutableListOf<String>()
    var bypass = false
    var tun: ParcelFileDescriptor? = null

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder.also { addresses += "$address/$prefixLength" }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder.also { routes += "$address/$prefixLength" }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder.also { dnsServers += address }

    @Implementation
    fun allowBypass(): VpnService.Builder = builder.also { bypass = true }

    @Implementation
    fun addAllowedApplication(packageName: String): VpnService.Builder = builder.also { allowed += known(packageName) }

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder = builder.also { disallowed += known(packageName) }

    /** Throws NameNotFoundException for a package that the device doesn't have. */
    private fun known(packageName: String): String {
        RuntimeEnvironment.getApplication().packageManager.getPackageInfo(packageName, 0)
        return packageName
    }

    /**
     * Null while the user has not consented; else the tun device, a file that gives no packets.
     * A service that doesn't require BIND_VPN_SERVICE in the manifest gets a SecurityException.
     */
    @Implementation
    fun establish(): ParcelFileDescriptor? {
        latest = this
        val service = ReflectionHelpers.getField<VpnService>(builder, "this\$0")
        val declared = service.packageManager.getServiceInfo(ComponentName(service, service.javaClass), 0)
        if (declared.permission != Manifest.permission.BIND_VPN_SERVICE) throw SecurityException("${service.javaClass.name} lacks BIND_VPN_SERVICE")
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null
        val device = File.createTempFile("tun", null).apply { deleteOnExit() }
        tun = ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE)
        return tun
    }

    companion object {
        /** The builder that was last asked to establish. */
        var latest: ShadowVpnBuilder? = null
    }
}

/** MediaDrm: this device's unique id, made at random once. */
@Implements(MediaDrm::class)
class ShadowMediaDrm {
    @Implementation
    fun getPropertyByteArray(propertyName: String): ByteArray? =
        if (propertyName == MediaDrm.PROPERTY_DEVICE_UNIQUE_ID) deviceUniqueId.clone() else null

    companion object {
        val deviceUniqueId = ByteArray(32).also { SecureRandom().nextBytes(it) }
    }
}

/** LinkAddress: written as the device writes it, IPv6 with its longest run of two or more zero groups as "::". */
@Implements(LinkAddress::class)
class ShadowLinkAddress {
    @RealObject
    private lateinit var linkAddress: LinkAddress

    @Implementation
    override fun toString(): String {
        val address = linkAddress.address
        if (address !is Inet6Address) return "${address.hostAddress}/${linkAddress.prefixLength}"
        val groups = address.hostAddress.substringBefore('%').split(':')
        var best = 0
        var length = 1
        var i = 0
        while (i < groups.size) {
            var j = i
            while (j < groups.size && groups[j] == "0") j++
            if (j - i > length) {
                best = i
                length = j - i
            }
            i = maxOf(j, i + 1)
        }
        val text = if (length < 2) groups.joinToString(":")
            else groups.take(best).joinToString(":") + "::" + groups.drop(best + length).joinToString(":")
        return "$text/${linkAddress.prefixLength}"
    }
}
