// Stand-in for Google Nearby Connections, which no registry here serves: an in-process medium
// between the clients of one process, each one endpoint, with only what the app calls. Callbacks
// come on the main looper, as on a phone.
package com.google.android.gms.nearby.connection

import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class Strategy { companion object { val P2P_CLUSTER = Strategy() } }
/**
 * The strategy is ignored here, while Nearby uses it to choose the connection topology.
 */
class AdvertisingOptions { class Builder { fun setStrategy(s: Strategy) = this; fun build() = AdvertisingOptions() } }
class DiscoveryOptions { class Builder { fun setStrategy(s: Strategy) = this; fun build() = DiscoveryOptions() } }
/**
 * Carries no endpoint name or authentication token, unlike Nearby's.
 */
class ConnectionInfo
class DiscoveredEndpointInfo
class PayloadTransferUpdate
class ConnectionResolution(val status: Status)

class Payload(private val bytes: ByteArray) {
    fun asBytes(): ByteArray? = bytes
    companion object { fun fromBytes(bytes: ByteArray) = Payload(bytes) }
}

abstract class ConnectionLifecycleCallback {
    abstract fun onConnectionInitiated(endpoint: String, info: ConnectionInfo)
    abstract fun onConnectionResult(endpoint: String, result: ConnectionResolution)
    abstract fun onDisconnected(endpoint: String)
}

abstract class EndpointDiscoveryCallback {
    abstract fun onEndpointFound(endpoint: String, info: DiscoveredEndpointInfo)
    abstract fun onEndpointLost(endpoint: String)
}

abstract class PayloadCallback {
    abstract fun onPayloadReceived(endpoint: String, payload: Payload)
    abstract fun onPayloadTransferUpdate(endpoint: String, update: PayloadTransferUpdate)
}

class ConnectionsClient {
    private class Link(val lifecycle: ConnectionLifecycleCallback, var payloads: PayloadCallback? = null)
    private val id = "EP${clients.size + 1}".also { clients[it] = this }
    private var advertising: Pair<String, ConnectionLifecycleCallback>? = null
    private var discovering: Pair<String, EndpointDiscoveryCallback>? = null
    private val links = hashMapOf<String, Link>()  // on both sides, from the request on

    private fun done(error: String? = null): Task<Void> =
        if (error == null) Tasks.forResult(null) else Tasks.forException(Exception(error))
    private fun connected(far: ConnectionsClient) = links[far.id]?.payloads != null && far.links[id]?.payloads != null
    private fun others(service: String, role: (ConnectionsClient) -> Pair<String, *>?) =
        clients.values.filter { it !== this && role(it)?.first == service }

    fun startAdvertising(name: String, service: String, lifecycle: ConnectionLifecycleCallback,
                         options: AdvertisingOptions): Task<Void> {
        // A repeated call just replaces the service and callback, and the name and options are
        // ignored. Nearby instead rejects a second advertise call while one is running.
        advertising = service to lifecycle
        for (d in others(service) { it.discovering })
            main.post { d.discovering?.second?.onEndpointFound(id, DiscoveredEndpointInfo()) }
        return done()
    }

    fun stopAdvertising() {
        for (d in others(advertising?.first ?: return) { it.discovering })
            main.post { d.discovering?.second?.onEndpointLost(id) }
        advertising = null
    }

    fun startDiscovery(service: String, discovery: EndpointDiscoveryCallback, options: DiscoveryOptions): Task<Void> {
        discovering = service to discovery
        for (a in others(service) { it.advertising })
            main.post { discovery.onEndpointFound(a.id, DiscoveredEndpointInfo()) }
        return done()
    }

    fun stopDiscovery() { discovering = null }

    fun requestConnection(name: String, endpoint: String, lifecycle: ConnectionLifecycleCallback): Task<Void> {
        val far = clients[endpoint]
        val farLifecycle = far?.advertising?.second ?: return done("unknown endpoint")
        if (endpoint in links) return done("already connected or connecting")
        links[endpoint] = Link(lifecycle)
        far.links[id] = Link(farLifecycle)
        main.post {
            lifecycle.onConnectionInitiated(endpoint, ConnectionInfo())
            farLifecycle.onConnectionInitiated(id, ConnectionInfo())
        }
        return done()
    }

    fun acceptConnection(endpoint: String, payloads: PayloadCallback): Task<Void> {
        links[endpoint]?.payloads = payloads
        val far = clients.getValue(endpoint)
        if (connected(far)) for ((side, other) in listOf(this to endpoint, far to id)) main.post {
            side.links[other]?.lifecycle?.onConnectionResult(other, ConnectionResolution(Status.RESULT_SUCCESS))
        }
        return done()
    }

    fun sendPayload(endpoint: String, payload: Payload): Task<Void> {
        val far = clients[endpoint]?.takeIf { connected(it) } ?: return done("not connected")
        val target = far.links.getValue(id).payloads!!
        main.post { target.onPayloadReceived(id, payload) }
        return done()
    }

    /**
     * This only drops links, whereas Nearby's stopAllEndpoints also stops advertising and
     * discovery.
     */
    fun stopAllEndpoints() {
        for (far in links.keys.map(clients::getValue)) {
            val wasConnected = connected(far)
            val lifecycle = far.links.remove(id)!!.lifecycle
            if (wasConnected) main.post { lifecycle.onDisconnected(id) }
        }
        links.clear()
    }

    private companion object {
        val clients = linkedMapOf<String, ConnectionsClient>()
        val main = Handler(Looper.getMainLooper())
    }
}
