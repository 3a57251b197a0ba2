/*
 * Builds the single screen that holds alias, message and category fields, a start and stop toggle,
 * a low-power checkbox and a list of packets. It wires a NearbyTransport and a MeshCore to each
 * other, and both report back through callbacks. The core's onChange callback redraws the list,
 * and the transport's onStatus callback refreshes the toggle label and the status line. Sending
 * posts a packet to the core, which keeps it and passes it on to the transport's peers.
 */
package com.meldezo.signalfire

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** The app's one screen. */
class MainActivity : Activity() {
    /**
     * Set in onCreate and stopped in onDestroy; the status callback also reads its running, peers
     * and lastError.
     */
    private lateinit var transport: NearbyTransport

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        setContentView(R.layout.main)
        val alias = findViewById<EditText>(R.id.alias)
        val message = findViewById<EditText>(R.id.message)
        val category = findViewById<EditText>(R.id.category)
        val toggle = findViewById<Button>(R.id.toggle)
        val status = findViewById<TextView>(R.id.status)
        // The lambda reads the alias field each time it is called, so the transport sees later
        // edits rather than the text at creation.
        transport = NearbyTransport(this) { alias.text.toString() }
        val core = MeshCore(transport)
        // MeshCore takes the transport in its constructor, so the transport's reference back to
        // the core can only be set afterwards.
        transport.core = core
        val rows = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = core.packets.size
            override fun onCreateViewHolder(parent: ViewGroup, type: Int) =
                object : RecyclerView.ViewHolder(TextView(parent.context)) {}
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                // Rows join the non-null parts with " · ". For example, alias "ann", an empty
                // category, text "hello" and no location give "ann · hello". A location shows only
                // when both lat and lon are set.
                val p = core.packets[position]
                (holder.itemView as TextView).text = listOfNotNull(p.alias, p.category.ifEmpty { null }, p.text,
                    if (p.lat != null && p.lon != null) "${p.lat}, ${p.lon}" else null).joinToString(" · ")
            }
        }
        findViewById<RecyclerView>(R.id.list).apply { layoutManager = LinearLayoutManager(context); adapter = rows }
        // Every newly kept packet redraws the whole list.
        core.onChange = { rows.notifyDataSetChanged() }
        // With the transport on, one peer and no error, the status line reads "On · peers: 1 ·
        // error: -", as the tests expect.
        transport.onStatus = {
            val on = transport.running
            toggle.setText(if (on) R.string.stop else R.string.start)
            status.text = getString(R.string.status,
                getString(if (on) R.string.on else R.string.off), transport.peers.size, transport.lastError ?: "-")
        }
        // Called once by hand so the label and status show the current state before the transport
        // reports anything.
        transport.onStatus()
        toggle.setOnClickListener { if (transport.running) transport.stop() else transport.start() }
        findViewById<CheckBox>(R.id.low_power).setOnCheckedChangeListener { _, on -> transport.lowPower = on }
        findViewById<Button>(R.id.send).setOnClickListener {
            // Blank messages are not posted, but the field is cleared either way.
            if (message.text.isNotBlank()) core.post(Packet.new("msg", alias.text.toString(), message.text.toString(),
                category.text.toString()))
            message.text.clear()
        }
        // Asks at runtime for every permission the manifest declares, under request code 1.
        requestPermissions(packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions, 1)
    }

    override fun onDestroy() {
        // The transport was built with this activity, so it is stopped before the activity goes.
        transport.stop()
        super.onDestroy()
    }
}
