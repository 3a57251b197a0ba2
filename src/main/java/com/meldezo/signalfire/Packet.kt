/*
 * Defines the packet exchanged over the mesh and converts it to and from JSON. String lengths and
 * hop count are clamped, so locally built packets and received ones stay within the same bounds.
 */
package com.meldezo.signalfire

import org.json.JSONException
import org.json.JSONObject
import java.util.UUID

/** Immutable mesh packet. */
data class Packet(
    val id: String,
    val type: String,
    val alias: String,
    val text: String,
    val ts: Long,
    val hops: Int,
    val category: String,
    val lat: Double?,
    val lon: Double?,
) {
    fun json(): JSONObject = JSONObject().apply {
        put("id", id); put("type", type); put("alias", alias); put("text", text)
        put("ts", ts); put("hops", hops); put("category", category)
        // Location is written only when both coordinates are present, so a packet with one
        // coordinate is serialized without either.
        if (lat != null && lon != null) { put("lat", lat); put("lon", lon) }
    }

    companion object {
        /**
         * Assigns a fresh random UUID and the maximum hop count of 5, and trims alias to 24, text
         * to 500 and category to 20 characters.
         */
        fun new(type: String, alias: String, text: String, category: String = "",
                lat: Double? = null, lon: Double? = null, now: Long = System.currentTimeMillis()) =
            Packet(UUID.randomUUID().toString(), type, alias.take(24), text.take(500),
                now, 5, category.take(20), lat, lon)

        /**
         * Throws if id, type or ts is missing; other fields default to empty or 0. Hops is
         * clamped, so 9 becomes 5 and -2 becomes 0, and each coordinate is read on its own.
         */
        @Throws(JSONException::class)
        fun from(o: JSONObject) = Packet(
            id = o.getString("id").take(40), type = o.getString("type").take(10),
            alias = o.optString("alias").take(24), text = o.optString("text").take(500),
            ts = o.getLong("ts"), hops = o.optInt("hops", 0).coerceIn(0, 5),
            category = o.optString("category").take(20),
            lat = if (o.has("lat")) o.getDouble("lat") else null,
            lon = if (o.has("lon")) o.getDouble("lon") else null,
        )
    }
}
