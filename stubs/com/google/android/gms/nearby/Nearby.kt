// Stand-in for Google Nearby Connections: see connection/Connections.kt.
package com.google.android.gms.nearby

import android.content.Context
import com.google.android.gms.nearby.connection.ConnectionsClient

object Nearby {
    fun getConnectionsClient(context: Context) = ConnectionsClient()
}
