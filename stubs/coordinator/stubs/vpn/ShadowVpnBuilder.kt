/*
 * Stand-in for the VPN interface under Robolectric, which has no VpnService.Builder shadow (the
 * real one fails in addAddress on the JVM). The builder takes its settings, and establish() hands
 * out one end of a connected UDP socket pair on 127.0.0.1: each read gives one packet and each
 * write delivers one, as a tun interface does. The other end, in [interfaces] under the first
 * address, plays the device's network stack for tests.
 */
package stubs.vpn

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.FileDescriptor
import java.net.InetSocketAddress
import java.nio.channels.DatagramChannel
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    lateinit var realBuilder: VpnService.Builder
    private val addresses = mutableListOf<String>()

    @Implementation
    fun setSession(session: String): VpnService.Builder = realBuilder

    @Implementation
    fun setMtu(mtu: Int): VpnService.Builder = realBuilder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = realBuilder.also { addresses += address }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = realBuilder

    @Implementation
    fun establish(): ParcelFileDescriptor {
        val app = DatagramChannel.open().bind(InetSocketAddress("127.0.0.1", 0))
        val device = DatagramChannel.open().bind(InetSocketAddress("127.0.0.1", 0))
        app.connect(device.localAddress)
        device.connect(app.localAddress)
        appSides += app
        interfaces[addresses.first()] = device
        return ParcelFileDescriptor(descriptorOf(app))
    }

    companion object {
        /** The device side of each established interface, by the interface's first address. */
        @JvmField
        val interfaces = ConcurrentHashMap<String, DatagramChannel>()
        private val appSides = mutableListOf<DatagramChannel>()

        /** The channel's own descriptor (the JDK keeps it private; jdk.unsupported's Unsafe reads it). */
        private fun descriptorOf(channel: DatagramChannel): FileDescriptor {
            val theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }
            val unsafe = theUnsafe.get(null) as sun.misc.Unsafe
            val field = channel.javaClass.getDeclaredField("fd")
            return unsafe.getObject(channel, unsafe.objectFieldOffset(field)) as FileDescriptor
        }
    }
}
