// Stand-in for Nearby Connections (served nowhere): each client in this process is a phone in range.
package com.google.android.gms.nearby.connection

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.TaskExecutors
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.CopyOnWriteArrayList

object ConnectionsStatusCodes {
  const val STATUS_ALREADY_ADVERTISING = 8001
  const val STATUS_ALREADY_DISCOVERING = 8002
  const val STATUS_ALREADY_CONNECTED_TO_ENDPOINT = 8003
  const val STATUS_NOT_CONNECTED_TO_ENDPOINT = 8005
  const val STATUS_ENDPOINT_UNKNOWN = 8011
}

class Strategy { companion object { val P2P_STAR = Strategy() } }
/**
 * Both option builders here drop the strategy given to setStrategy, whereas in Play services the
 * built options carry it.
 */
class AdvertisingOptions { class Builder { fun setStrategy(s: Strategy) = this; fun build() = AdvertisingOptions() } }
class DiscoveryOptions { class Builder { fun setStrategy(s: Strategy) = this; fun build() = DiscoveryOptions() } }
/**
 * Only the name is carried here, whereas Play services' ConnectionInfo also gives authentication
 * digits and whether the connection is incoming.
 */
class ConnectionInfo(val endpointName: String)
typealias DiscoveredEndpointInfo = ConnectionInfo
class ConnectionResolution(val status: Status)
class PayloadTransferUpdate

class Payload(private val bytes: ByteArray) {
  /**
   * Every payload here is BYTES, whereas Play services also has FILE and STREAM payloads.
   */
  val type = Type.BYTES
  fun asBytes(): ByteArray? = bytes
  object Type { const val BYTES = 1 }
  companion object { fun fromBytes(bytes: ByteArray) = Payload(bytes) }
}

abstract class ConnectionLifecycleCallback {
  abstract fun onConnectionInitiated(id: String, info: ConnectionInfo)
  abstract fun onConnectionResult(id: String, result: ConnectionResolution)
  abstract fun onDisconnected(id: String)
}

abstract class EndpointDiscoveryCallback {
  abstract fun onEndpointFound(id: String, info: DiscoveredEndpointInfo)
  abstract fun onEndpointLost(id: String)
}

abstract class PayloadCallback {
  abstract fun onPayloadReceived(id: String, payload: Payload)
  abstract fun onPayloadTransferUpdate(id: String, update: PayloadTransferUpdate)
}

class ConnectionsClient {
  private val id = "EP" + all.size
  private var name = ""
  private var service: String? = null
  private var host: ConnectionLifecycleCallback? = null
  private var seeking: String? = null
  private var finder: EndpointDiscoveryCallback? = null
  private val links = HashMap<String, ConnectionLifecycleCallback>()
  private val accepted = HashMap<String, PayloadCallback>()

  init { all.add(this) }

  fun startAdvertising(name: String, serviceId: String, callback: ConnectionLifecycleCallback, options: AdvertisingOptions) = task {
    if (service != null) fail(ConnectionsStatusCodes.STATUS_ALREADY_ADVERTISING)
    this.name = name; service = serviceId; host = callback
    all.forEach { it.see(this) }
  }

  fun stopAdvertising() = task {
    all.forEach { if (it.seeking == service && it !== this) it.finder?.onEndpointLost(id) }
    service = null
  }

  fun startDiscovery(serviceId: String, callback: EndpointDiscoveryCallback, options: DiscoveryOptions) = task {
    if (seeking != null) fail(ConnectionsStatusCodes.STATUS_ALREADY_DISCOVERING)
    seeking = serviceId; finder = callback
    all.forEach { see(it) }
  }

  fun stopDiscovery() = task { seeking = null; finder = null }

  private fun see(other: ConnectionsClient) {
    if (seeking != null && other.service == seeking && other !== this) finder!!.onEndpointFound(other.id, DiscoveredEndpointInfo(other.name))
  }

  fun requestConnection(name: String, endpointId: String, callback: ConnectionLifecycleCallback) = task {
    val other = all.find { it.id == endpointId && it.service != null } ?: fail(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN)
    if (endpointId in links) fail(ConnectionsStatusCodes.STATUS_ALREADY_CONNECTED_TO_ENDPOINT)
    links[endpointId] = callback; other.links[id] = other.host!!
    callback.onConnectionInitiated(endpointId, ConnectionInfo(other.name))
    other.host!!.onConnectionInitiated(id, ConnectionInfo(name))
  }

  fun acceptConnection(endpointId: String, callback: PayloadCallback) = task {
    val other = peer(endpointId) ?: fail(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN)
    accepted[endpointId] = callback
    if (id in other.accepted) {
      val result = ConnectionResolution(Status.RESULT_SUCCESS)
      links[endpointId]!!.onConnectionResult(endpointId, result)
      other.links[id]!!.onConnectionResult(id, result)
    }
  }

  fun sendPayload(endpointId: String, payload: Payload) = task {
    val receiver = peer(endpointId)?.accepted?.get(id)
    if (receiver == null || endpointId !in accepted) fail(ConnectionsStatusCodes.STATUS_NOT_CONNECTED_TO_ENDPOINT)
    // Delivery here is a direct call on the main thread with no onPayloadTransferUpdate, whereas
    // Play services reports transfer progress through that callback.
    receiver.onPayloadReceived(id, payload)
  }

  fun disconnectFromEndpoint(endpointId: String) = task { drop(endpointId) }
  fun stopAllEndpoints() = task { links.keys.toList().forEach(::drop) }

  private fun drop(endpointId: String) {
    val other = peer(endpointId) ?: return
    links.remove(endpointId); accepted.remove(endpointId); other.accepted.remove(id)
    other.links.remove(id)!!.onDisconnected(id)
  }

  private fun peer(endpointId: String) = all.find { it.id == endpointId && endpointId in links }

  private fun task(block: () -> Unit) = Tasks.call(TaskExecutors.MAIN_THREAD, block)
}

private val all = CopyOnWriteArrayList<ConnectionsClient>()

private fun fail(code: Int): Nothing = throw ApiException(Status(code))
