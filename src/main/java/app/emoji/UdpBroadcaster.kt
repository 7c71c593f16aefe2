/*
 * Sends and receives UDP datagrams on one socket aimed at the local network's broadcast address.
 * open must be called first: it stores the destination port, picks the broadcast address from
 * hotspot state or DHCP data, and binds a reusable, broadcast-enabled socket to the source port.
 * send and receive then share that socket and address, and close releases the socket. Socket and
 * I/O failures are logged and reported as false, while address lookup may still throw
 * UnknownHostException out of open.
 */
package app.emoji

import android.content.Context
import android.net.wifi.WifiManager
import app.util2.AppLogger
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketException
import java.net.UnknownHostException

class UdpBroadcaster(private var mContext: Context) {
    private val TAG = UdpBroadcaster::class.java.simpleName
    private var socket: DatagramSocket? = null

    private var broadcastAddress: InetAddress? = null
    private var destPort: Int = 0

    companion object BroadcastAddress {
        // isWifiApEnabled is a hidden WifiManager API, so it is reached through reflection
        fun isWifiApEnabled(context: Context): Boolean {
            try {
                val manager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                val method = manager.javaClass.getMethod("isWifiApEnabled")
                return method.invoke(manager) as Boolean
            } catch (e: Exception) {
                AppLogger.error(BroadcastLogTag.getTag(), "isWifiAPEnable failed")
                AppLogger.error(BroadcastLogTag.getTag(), e)
                return false
            }
        }

        @Throws(UnknownHostException::class)
        fun getBroadcastAddress(context: Context): InetAddress {
            // When this device is itself the hotspot, a fixed address is used and DHCP data is not
            // read.
            if (isWifiApEnabled(context)) return InetAddress.getByName("192.168.43.255")
            val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // With no DHCP info, the all-ones limited broadcast address is used.
            val dhcp = wifi.dhcpInfo ?: return InetAddress.getByName("255.255.255.255")
            // Directed broadcast address of the current DHCP subnet
            val broadcast = dhcp.ipAddress and dhcp.netmask or dhcp.netmask.inv()
            val quads = ByteArray(4)

            for (k in 0..3) {
                quads[k] = (broadcast shr k * 8 and 0xff).toByte()
            }

            return InetAddress.getByAddress(quads)
        }
    }

    fun close(): Boolean {
        // Closing only when a socket exists and is open makes repeated calls harmless, and the
        // result is true in every case.
        if (socket != null && !socket!!.isClosed) {
            socket!!.close()
        }

        return true
    }

    @Throws(UnknownHostException::class)
    fun open(src: Int, port: Int): Boolean {
        // The port is stored before the try, so it is kept even when binding fails.
        destPort = port

        try {
            broadcastAddress = BroadcastAddress.getBroadcastAddress(mContext)

            // Address reuse is set before the bind, so the receive and broadcast sockets of one
            // device can share the discovery port.
            socket = DatagramSocket(null)
            socket!!.reuseAddress = true
            socket!!.bind(InetSocketAddress(src))
            socket!!.broadcast = true
        } catch (e: SocketException) {
            AppLogger.error(TAG, "failed on open")
            AppLogger.error(TAG, e)
            // A partly set-up socket is closed and cleared. After that, send and receive skip the
            // null socket and still return true.
            socket?.close()
            socket = null

            return false
        }

        return true
    }

    fun receive(packet: DatagramPacket): Boolean {
        // This blocks until a datagram arrives, and the packet's buffer bounds how much is kept.
        try {
            socket?.receive(packet)
        } catch (e: IOException) {
            AppLogger.error(TAG, "failed on recvPacket")
            AppLogger.error(TAG, e)

            return false
        }

        return true
    }

    fun send(buffer: ByteArray): Boolean {
        try {
            val sendPacket = DatagramPacket(buffer, buffer.size)
            sendPacket.address = broadcastAddress
            sendPacket.port = destPort

            socket?.send(sendPacket)
        } catch (e: Exception) {
            AppLogger.error(TAG, "failed on sendpacket")
            AppLogger.error(TAG, e)

            return false
        }

        return true
    }
}
