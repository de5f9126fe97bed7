// Stand-in for Play services' Nearby (served nowhere): each app gets a phone of its own.
package com.google.android.gms.nearby

import android.content.Context
import com.google.android.gms.nearby.connection.ConnectionsClient

object Nearby {
  /**
   * Ignores context and makes a new peer on each call, whereas Play services binds the client to
   * the context.
   */
  fun getConnectionsClient(context: Context) = ConnectionsClient()
}
