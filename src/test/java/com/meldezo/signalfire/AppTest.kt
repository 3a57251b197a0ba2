/*
 * Drives whole activities under Robolectric, where the in-process Nearby medium links every
 * ConnectionsClient of the test, and all callbacks run on the main looper. Time only moves when
 * idle advances that looper, so the timing of connections and scans is fully controlled. The last
 * two tests check MeshCore and Packet directly, with a fake transport that records what is sent.
 */
package com.meldezo.signalfire

import android.os.Looper.getMainLooper
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.*
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Advances the main looper clock by the given seconds and runs every posted task that falls
     * due; with zero it runs only what is already due.
     */
    private fun idle(seconds: Long = 0) = shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Creates, starts and resumes an activity, then presses the toggle to start its transport and
     * runs the callbacks this posts.
     */
    private fun phone() = Robolectric.buildActivity(MainActivity::class.java).setup().also {
        it.get().findViewById<Button>(R.id.toggle).performClick()
        idle()
    }

    @Test fun phonesShowAMessageSentOnOneOnceEachAndCatchUpLateJoiners() {
        val phones = mutableListOf(phone(), phone())
        // With two phones, each one sees the other as its single peer.
        for (p in phones) assertEquals("On · peers: 1 · error: -", p.get().findViewById<TextView>(R.id.status).text.toString())
        val a = phones[0].get()
        a.findViewById<EditText>(R.id.alias).setText("ann")
        // The second text is blank, so it is never sent, and each list must hold exactly one row.
        for (text in listOf("hello", "  ")) {
            a.findViewById<EditText>(R.id.message).setText(text)
            a.findViewById<Button>(R.id.send).performClick()
        }
        fun assertShown() = phones.forEach { with(it.get().findViewById<RecyclerView>(R.id.list)) {
            assertEquals(1, adapter!!.itemCount)
            assertEquals("ann · hello", (getChildAt(0) as TextView).text.toString())
        } }
        idle()
        assertShown()
        // The third phone joins after the message was sent, so it can only show the message if it
        // is caught up on joining.
        phones += phone()
        assertShown()
        phones.forEach { it.destroy() }
    }

    @Test fun lowPowerScansTwentySecondsThenPausesHundred() {
        // Turning on low power is expected to scan for 20 seconds and then pause for 100. At 21 s
        // scanning is paused, and it must still be paused at 21 + 98 = 119 s. By 121 s a new scan
        // should have found the extra advertiser and requested a connection.
        val phone = phone().apply { get().findViewById<CheckBox>(R.id.low_power).isChecked = true }
        idle(21)
        var requests = 0
        // Each getConnectionsClient call in the stub medium is a new endpoint, so this advertiser
        // is separate from the phone.
        val bare = Nearby.getConnectionsClient(phone.get())
        bare.startAdvertising("bare", "com.example.signalfire.mesh.v1", object : ConnectionLifecycleCallback() {
            override fun onConnectionInitiated(endpoint: String, info: ConnectionInfo) { requests++ }
            override fun onConnectionResult(endpoint: String, result: ConnectionResolution) {}
            override fun onDisconnected(endpoint: String) {}
        }, AdvertisingOptions.Builder().setStrategy(Strategy.P2P_CLUSTER).build())
        idle(98)
        assertEquals(0, requests)
        idle(2)
        assertEquals(1, requests)
        phone.destroy()
        bare.stopAdvertising()
    }

    @Test fun receiveDropsNonPacketsAndRelaysOneHopFewerButNotBack() {
        val sent = mutableListOf<Pair<String, Int>>()
        val core = MeshCore(object : Transport {
            override val peers = listOf("a", "b")
            override fun send(peer: String, bytes: ByteArray) { sent += peer to JSONObject(String(bytes)).getInt("hops") }
        })
        val packet = Packet.new("msg", "ann", "hi")
        // The four inputs are: text that does not parse, a packet, the same packet again, and a
        // packet with no hops left.
        for (bytes in listOf("not a packet", packet.json(), packet.json(), packet.copy(id = "spent", hops = 0).json()))
            core.receive("a", bytes.toString().toByteArray())
        assertEquals(2, core.packets.size)
        // Only the first packet is relayed, to "b" but not back to "a", with its hops cut from 5
        // to 4. The duplicate is ignored, and the spent packet is kept but not sent.
        assertEquals(listOf("b" to 4), sent)
    }

    @Test fun packetRules() {
        // A packet missing id, type or ts must fail to parse.
        for (key in listOf("id", "type", "ts")) assertThrows(JSONException::class.java) {
            Packet.from(Packet.new("msg", "ann", "hi").json().apply { remove(key) })
        }
        // org.json's lenient parser accepts the single quotes and unquoted values. The
        // 50-character id is cut to 40, and hops of 9 is capped at 5.
        val p = Packet.from(JSONObject("{id:'${"i".repeat(50)}',type:msg,ts:1,hops:9,lat:1}"))
        assertEquals(40 to 5, p.id.length to p.hops)
        // Negative hops are raised to 0.
        assertEquals(0, Packet.from(p.json().put("hops", -1)).hops)
        // A latitude without a longitude is dropped.
        assertFalse(p.json().has("lat"))
        val made = Packet.new("msg", "a".repeat(30), "x".repeat(600), "c".repeat(30), 1.0, 2.0)
        // Packet.new caps alias at 24 characters, text at 500 and category at 20, and starts hops
        // at 5.
        assertEquals(listOf(24, 500, 20, 5), listOf(made.alias.length, made.text.length, made.category.length, made.hops))
        assertTrue(made.json().has("lon"))
    }
}
