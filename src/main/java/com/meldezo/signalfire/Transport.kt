package com.meldezo.signalfire

/** The byte pipe. */
interface Transport {
    /** Peers currently reachable. */
    val peers: Collection<String>
    /**
     * Sends to one id from peers; the transport decides delivery.
     */
    fun send(peer: String, bytes: ByteArray)
}
