/*
 * Finds peers on the local network over UDP: one thread broadcasts this device's name and services
 * every two seconds, a second thread reads other peers' broadcasts, and a third drops peers that
 * have gone quiet. Messages are the text prefix plus a JSON PearItem. Parsed peers are stored
 * newest first in discoveredItems, and lastSeenTimes keeps the last arrival time for each ip:port.
 * Listeners get the whole current list each time a peer is added or removed. stop clears running
 * for good, because nothing sets it back to true, so an instance cannot be started again after
 * stop.
 */
package com.elrirel.network

import android.content.Context
import android.text.TextUtils
import app.emoji.DiscoveryLogTag
import app.emoji.UdpBroadcaster
import app.util2.ActionDispatcher
import app.util2.AppLogger
import app.util2.AppUtils
import app.util2.ListUtils
import app.util2.ObjectSerializer
import app.util2.ThreadPools
import com.google.gson.reflect.TypeToken
import app.callback.ActionCallback
import java.io.Serializable
import java.net.DatagramPacket
import java.util.Hashtable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

class UDPPeerDiscovery(val context: Context, private val name:String, private val services: ArrayList<PearService> = ArrayList()) {

    /**
     * Holds a service name and its info as plain strings, so both can travel inside the JSON
     * broadcast.
     */
    class PearService(val serviceName:String,val serviceInfo:String):Serializable

    class PearItem(var name:String, var ip:String, var port: Short, val services: ArrayList<PearService>):Serializable {
        /**
         * A peer without a name, or with no services, is treated as invalid, and handleMessage
         * drops it.
         */
        fun checkValid()=!TextUtils.isEmpty(name) && services.size>0
        /**
         * Joins ip, a colon and port. The result keys lastSeenTimes and is used to spot duplicate
         * peers.
         */
        val id get() = String.format("$ip:$port")
    }

    /**
     * The subclass keeps the generic type information that Gson needs to turn the JSON back into a
     * PearItem.
     */
    private class PearItemTypeToken : TypeToken<PearItem>()

    private val socketHelper= UdpBroadcaster(context)
    /**
     * Used as both the local and the remote port when the socket is opened, and sent inside
     * localItem. It fits in a Short because it is below 32767.
     */
    private val port = 25342
    private val running = AtomicBoolean(true)
    /**
     * Only the broadcast loop reads this flag, and while it is set the loop stops sending but
     * keeps sleeping. isPaused returns the AtomicBoolean itself, so callers can change it.
     */
    private val paused = AtomicBoolean(false)
    private val broadcastStarted = AtomicBoolean(false)
    /**
     * Guards the check-and-set of broadcastStarted and receiving, so each start method launches
     * its threads only once.
     */
    private val lock = Object()
    private var selfInfo=""
    private val prefix="VideoAE:"
    /**
     * Also used as the monitor for adding and removing entries, so the duplicate check and the
     * insert happen as one step.
     */
    private val discoveredItems: CopyOnWriteArrayList<PearItem> =CopyOnWriteArrayList()
    private var localItem:PearItem?=null

    private val lastSeenTimes: Hashtable<String, Long> = Hashtable()

    //收的回调，如果list不为空
    val listeners= ActionDispatcher<ActionCallback<List<PearItem>>>()

    fun stop(){
        running.set(false)
        ThreadPools.submitNonNetwork{ closeSocket(this)  }
    }

    fun isPaused()= paused

    /**
     * A listener added after peers are already known gets the current list straight away, on the
     * UI thread.
     */
    fun addListener(listener: ActionCallback<List<PearItem>>) {
        listeners.add(listener)
        if (discoveredItems.size>0){
            ThreadPools.runOnUiThread {notifyNewListener(listener,this) }
        }
    }

    //把很久没收到广播的剃除
    private fun removeExpiredPeers() {
        // Expired peers are removed and listeners are notified while the lock is still held.
        // Listeners are called only when at least one peer was removed.
        synchronized(discoveredItems) {
            if ( ListUtils.removeMatching(discoveredItems){isPeerExpired(this,it)}>0){
                listeners.dispatch{notifyRemovedPeers(this, it)}
            }
        }
    }

    /**
     * The flag is checked once without the lock as a fast path, then again under the lock so that
     * only one caller goes on.
     */
    fun startBroadcast() {
        if (broadcastStarted.get()) {
            return
        }
        synchronized(lock) {
            if (broadcastStarted.get()) {
                return
            } else {
                broadcastStarted.set(true)
            }
        }
        // Throws if no IP address is available; broadcastStarted is reset first, so later calls
        // can retry.
        val ip=try {
            AppUtils.getIpAddress2(context,true)!!
        } catch (e: Exception) {
            synchronized(lock) {
                broadcastStarted.set(false)
            }
            throw e
        }
        // The local peer is announced with the configured name, the current IP, the fixed port and
        // the services given to the constructor.
        localItem=PearItem(name, ip,port.toShort(), services)
        // Built once per start and sent unchanged on every broadcast, so later changes to services
        // are not sent until startBroadcast runs again.
        selfInfo = prefix + ObjectSerializer.toJson3(localItem)
        val th = Thread {
            broadcastLoop(this)
        }
        th.start()
    }

    /**
     * Starts both the receive thread and the cleanup thread, guarded by the same once-only check
     * that startBroadcast uses.
     */
    fun startReceiving() {
        if (receiving.get()) {
            return
        }
        synchronized(lock) {
            if (receiving.get()) {
                return
            } else {
                receiving.set(true)
            }
        }
        Thread { receiveLoop(this) }.start()
        Thread { cleanupLoop(this) }.start()
    }

    private fun sendSelfInfo() {
        // Encoded with the platform default charset, which matches the String constructor that
        // receivePacket uses to decode.
        val bytes = selfInfo.toByteArray()
        socketHelper.send(bytes)
    }

    private val receiving = AtomicBoolean(false)
    /**
     * A single receive thread reuses this buffer and packet for every read. A datagram longer than
     * 8092 bytes is cut short and will then fail to parse.
     */
    private val receiveBuffer = ByteArray(8092)
    private val packet = DatagramPacket(receiveBuffer, receiveBuffer.size)

    private fun receivePacket() {
        if (socketHelper.receive(packet)){
            AppLogger.log(DiscoveryLogTag.getTag(),"recvdata len:${packet.length},orginal:${receiveBuffer.size}")
            if (packet.length>0){
                try {
                    val recvStr=String(packet.data, packet.offset, packet.length)
                    // Datagrams without the prefix are ignored. JSON parsing is handed to a worker
                    // thread so the loop can return to the socket.
                    if (recvStr.startsWith(prefix)){
                        val json=recvStr.substring(prefix.length)
                        ThreadPools.submitNonNetwork { handleMessage(json,this) }
                    }
                }catch (e:Exception){
                    AppLogger.log(DiscoveryLogTag.getTag(), "doReceive failed")
                    AppLogger.error(DiscoveryLogTag.getTag(),e)
                }

            }
        }
    }

    companion object{


        private fun handleMessage(json: String, discoveryImpl: UDPPeerDiscovery) {
            val item:PearItem?=ObjectSerializer.fromJsonType(json,PearItemTypeToken().type)
            // A message that does not parse, or fails checkValid, is dropped without any notice.
            if (item!=null && item.checkValid()){
                synchronized(discoveryImpl.discoveredItems) {
                    // The arrival time is updated even for a peer already known, which keeps it
                    // from expiring. Only a new id reaches the listener dispatch below, so repeat
                    // broadcasts notify no one.
                    discoveryImpl.lastSeenTimes[item.id] = System.currentTimeMillis()
                    val exist=discoveryImpl.discoveredItems.find { it.id==item.id }
                    if (exist!=null){
                        return
                    }else{
                        //需要加到一个列表的最前支持通知
                        discoveryImpl.discoveredItems.add(0,item)
                    }
                }
                // Dispatch happens after the lock is released, so listeners may see the list
                // change again while they read it.
                discoveryImpl.listeners.dispatch { notifyListener(discoveryImpl,it) }
            }
        }

        private fun notifyListener(impl: UDPPeerDiscovery, it: ActionCallback<List<PearItem>>) {
            // Listeners get the live CopyOnWriteArrayList itself, not a copy, so iterating it
            // later shows whatever is in it at that moment.
            it.doAction(impl.discoveredItems)
        }

        private fun closeSocket(impl: UDPPeerDiscovery) {
            impl.socketHelper.close()
        }

        private fun notifyNewListener(it: ActionCallback<List<PearItem>>, impl: UDPPeerDiscovery) {
            it.doAction(impl.discoveredItems)
        }

        /**
         * A peer is kept if it was heard within the last 20 seconds, otherwise its timestamp is
         * removed too. With broadcasts every 2 seconds and cleanup every 5 seconds, a peer that
         * goes silent is dropped between 20 and 25 seconds after its last packet.
         */
        private fun isPeerExpired(impl: UDPPeerDiscovery, it:PearItem):Boolean {
            val endTime = impl.lastSeenTimes[it.id]
            if (endTime != null && System.currentTimeMillis() - endTime <= 20 * 1000) {
                return false
            }else{
                impl.lastSeenTimes.remove(it.id)
                return true
            }
        }


        private fun notifyRemovedPeers(impl: UDPPeerDiscovery, it: ActionCallback<List<PearItem>>) {

            it.doAction(impl.discoveredItems)
        }


        /**
         * Runs until stop clears running. Any exception, including from open, ends the loop, and
         * the flag reset below then allows another start.
         */
        private fun broadcastLoop(impl: UDPPeerDiscovery) {
            AppLogger.log(DiscoveryLogTag.getTag(), "start broadcast")
            try {
                with(impl) {
                    socketHelper.open(port, port)
                    while (running.get()) {
                        if (!paused.get()) {
                            sendSelfInfo()
                        }
                        Thread.sleep(2000)
                    }
                }

            } catch (e: Exception) {
                AppLogger.error(DiscoveryLogTag.getTag(), e)
            }
            // Reset even after an exception, so startBroadcast can start the thread again.
            synchronized(impl.lock) {
                impl.broadcastStarted.set(false)
            }
             AppLogger.log(DiscoveryLogTag.getTag(), "finish broadcast")
         }

        /**
         * Loops on receivePacket until running is cleared or an exception is thrown. Either way it
         * then clears receiving, so startReceiving can launch threads again.
         */
        private fun receiveLoop(impl: UDPPeerDiscovery) {
            AppLogger.log(DiscoveryLogTag.getTag(), "start to receive data")
            try {
                with(impl) {
                    socketHelper.open(port, port)
                    while (running.get()) {
                        receivePacket()
                    }
                }
            } catch (e: Exception) {
                AppLogger.error(DiscoveryLogTag.getTag(), e)
            }
            AppLogger.log(DiscoveryLogTag.getTag(), "finish receiving data")
            synchronized(impl.lock) {
                impl.receiving.set(false)
            }
        }

        /**
         * Checks for expired peers every 5 seconds until stop is called.
         */
        private fun cleanupLoop(impl: UDPPeerDiscovery) {
            while (impl.running.get()) {
                impl.removeExpiredPeers()
                Thread.sleep(5000)
            }
        }
    }
}
