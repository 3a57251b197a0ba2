/*
 * Connects this device to nearby peers through Google Nearby Connections, advertising and
 * discovering under one service ID with the cluster strategy. Received byte payloads go to a
 * MeshCore, and connected endpoints are exposed as Transport peers. Discovery callbacks request
 * connections. The lifecycle callback accepts them and moves endpoints from pending to connected,
 * and the payload callback forwards bytes. The callbacks, start and stop all share the connected
 * and pending sets. When lowPower is set, a self-rescheduling runnable on the main looper turns
 * discovery off and on; start posts it and stop cancels it.
 */
package com.meldezo.signalfire

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy

/** Nearby Connections transport with power-saving (low-power) discovery cycling. */
class NearbyTransport(context: Context, private val name: () -> String) : Transport {
    private val client = Nearby.getConnectionsClient(context)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Endpoint IDs with an established connection; the linked set keeps them in the order they
     * connected for peers.
     */
    private val connected = linkedSetOf<String>()
    private val pending = hashSetOf<String>()   // endpoints mid-handshake, avoids re-request storms

    /**
     * Receives incoming bytes and is greeted on each successful connection; while it is null,
     * payloads and greetings are dropped.
     */
    var core: MeshCore? = null
    /** Duty-cycled discovery when true, always-on otherwise. Toggling live re-cycles discovery. */
    var lowPower = false
        set(v) { field = v; if (running) { stop(); start() } }
    var running = false
        private set
    var lastError: String? = null
        private set
    var onStatus: () -> Unit = {}

    /**
     * Returns a copy, so callers can iterate while callbacks change connected.
     */
    override val peers: Collection<String> get() = connected.toList()

    private val payloads = object : PayloadCallback() {
        override fun onPayloadReceived(endpoint: String, payload: Payload) {
            // Only byte payloads are handled; other payload kinds give null and are ignored.
            val bytes = payload.asBytes() ?: return
            main.post { core?.receive(endpoint, bytes) }
        }
        override fun onPayloadTransferUpdate(endpoint: String, update: PayloadTransferUpdate) {}
    }

    private val lifecycle = object : ConnectionLifecycleCallback() {
        override fun onConnectionInitiated(endpoint: String, info: ConnectionInfo) {
            // Every initiated connection is accepted, whether this side or the peer requested it,
            // and its payloads are routed to the payloads callback.
            client.acceptConnection(endpoint, payloads)
        }
        override fun onConnectionResult(endpoint: String, result: ConnectionResolution) {
            pending.remove(endpoint)
            // A failed result only clears pending, so discovery can request the endpoint again the
            // next time it is found.
            if (result.status.isSuccess) { connected.add(endpoint); core?.greet(endpoint) }
            onStatus()
        }
        override fun onDisconnected(endpoint: String) { connected.remove(endpoint); onStatus() }
    }

    private val discovery = object : EndpointDiscoveryCallback() {
        override fun onEndpointFound(endpoint: String, info: DiscoveredEndpointInfo) {
            // Only initiate connections we don't already have or have in flight.
            if (endpoint !in connected && endpoint !in pending) {
                // The endpoint is marked before the request is sent, so a repeat report during the
                // handshake is skipped; the failure listener unmarks it.
                pending.add(endpoint)
                client.requestConnection(name(), endpoint, lifecycle)
                    .addOnFailureListener { pending.remove(endpoint) }
            }
        }
        // Dropping a lost endpoint from pending lets it be requested again if it is rediscovered.
        override fun onEndpointLost(endpoint: String) { pending.remove(endpoint) }
    }

    // Discovery duty cycle: when power-saving is on, scan in bursts.
    private val cycle = object : Runnable {
        // Records whether discovery is currently on within the cycle; start resets it to true
        // before posting.
        private var on = true
        fun setOn(on: Boolean) { this.on = on }
        override fun run() {
            // A run still queued after stop, or after lowPower was cleared, exits without
            // rescheduling, which ends the cycle.
            if (!running || !lowPower) return
            if (on) scanOff() else scanOn()
            on = !on
            // After the flip, on=false waits 100 s before scanning again and on=true waits 20 s
            // before stopping. From start this gives 20 s scanning, 100 s off, 20 s scanning, and
            // so on.
            main.postDelayed(this, if (on) 20_000L else 100_000L)
        }
    }

    fun start() {
        if (running) return
        // running is set before the asynchronous calls, so a second start returns early while
        // advertising is still being set up.
        running = true; lastError = null
        client.startAdvertising(name(), SERVICE_ID, lifecycle,
                AdvertisingOptions.Builder().setStrategy(Strategy.P2P_CLUSTER).build())
            .addOnFailureListener { lastError = it.message; onStatus() }
        scanOn()
        // The first run comes after 20 s of scanning and turns discovery off.
        if (lowPower) { cycle.setOn(true); main.postDelayed(cycle, 20_000L) }
        onStatus()
    }

    private fun scanOn() {
        client.startDiscovery(SERVICE_ID, discovery,
            DiscoveryOptions.Builder().setStrategy(Strategy.P2P_CLUSTER).build())
            .addOnFailureListener { lastError = it.message; onStatus() }
    }

    private fun scanOff() { client.stopDiscovery() }

    fun stop() {
        running = false
        main.removeCallbacks(cycle)
        // runCatching keeps an exception from these calls from skipping the state reset below,
        // although calls after a throwing one are skipped.
        runCatching { client.stopAdvertising(); client.stopDiscovery(); client.stopAllEndpoints() }
        // Clearing locally empties peers at once rather than waiting for disconnect callbacks.
        connected.clear(); pending.clear(); onStatus()
    }

    override fun send(peer: String, bytes: ByteArray) {
        // Wraps the bytes in one byte payload addressed to the given endpoint ID.
        client.sendPayload(peer, Payload.fromBytes(bytes))
    }

    companion object { private const val SERVICE_ID = "com.example.signalfire.mesh.v1" }
}
