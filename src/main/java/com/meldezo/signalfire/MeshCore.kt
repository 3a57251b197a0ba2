/*
 * Keeps each packet once, by id, and floods new ones. A locally posted packet goes to every peer
 * with its hops unchanged, while a received one goes to every peer but its sender with one hop
 * fewer. A newly met peer is sent every kept packet. Bytes that do not parse as JSON are dropped,
 * and packets with zero hops are kept but never relayed.
 */
package com.meldezo.signalfire

import org.json.JSONException
import org.json.JSONObject

/** Keeps each packet once, in arrival order, and relays it to the transport's peers. */
class MeshCore(private val transport: Transport) {
    private val seen = hashSetOf<String>()
    private val kept = arrayListOf<Packet>()
    val packets: List<Packet> get() = kept
    var onChange: () -> Unit = {}

    fun post(packet: Packet) {
        if (keep(packet)) transport.peers.forEach { send(it, packet) }
    }

    fun receive(from: String, bytes: ByteArray) {
        val packet = try { Packet.from(JSONObject(String(bytes))) } catch (e: JSONException) { return }
        if (keep(packet)) relay(packet, transport.peers - from)
    }

    /** Catches a newly connected peer up. */
    fun greet(peer: String) = kept.forEach { relay(it, listOf(peer)) }

    /**
     * seen.add returns false for a repeated id, so a duplicate neither notifies nor relays.
     */
    private fun keep(packet: Packet) = seen.add(packet.id).also { if (it) { kept += packet; onChange() } }

    private fun relay(packet: Packet, to: Collection<String>) {
        if (packet.hops > 0) to.forEach { send(it, packet.copy(hops = packet.hops - 1)) }
    }

    private fun send(peer: String, packet: Packet) = transport.send(peer, packet.json().toString().toByteArray())
}
