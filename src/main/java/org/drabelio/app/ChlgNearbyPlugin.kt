/*
 * Bridges Google Nearby Connections to a Capacitor web layer. A host advertises and players
 * discover it, then request a connection. Both sides accept automatically through the shared
 * lifecycle callback and exchange UTF-8 strings as byte payloads. Every radio event reaches
 * JavaScript through notifyListeners under the names found, lost, connected, failed, disconnected
 * and message. Advertising and discovery start only after runtime permissions pass through
 * withPermissions, which waits for the activity to hand the system result to onPermissionResult.
 */
package org.drabelio.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.ConnectionsClient
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy

@CapacitorPlugin(name = "ChlgNearby")
class ChlgNearbyPlugin : Plugin() {

  companion object {
    private const val SERVICE_ID = "org.drabelio.quiz"
    private const val REQ_PERMS = 4711

    /**
     * Only one pending permission callback exists at a time; withPermissions chains later requests
     * onto it, and onPermissionResult consumes it.
     */
    @Volatile
    private var permCallback: ((Boolean) -> Unit)? = null

    /** Transmet le résultat de la demande de permissions au bloc en attente. */
    @JvmStatic
    fun onPermissionResult(requestCode: Int, grantResults: IntArray) {
      // The callback is cleared before it runs, so a block that triggers a new request installs a
      // fresh callback. An empty grantResults, as after a cancelled dialog, counts as refused.
      if (requestCode != REQ_PERMS) return
      val cb = permCallback
      permCallback = null
      if (cb != null) {
        cb(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
      }
    }
  }

  private val client: ConnectionsClient by lazy { Nearby.getConnectionsClient(context) }
  private val names = HashMap<String, String>()

  /**
   * The same callback serves advertising and requestConnection, so host and player both accept
   * every initiated connection without inspecting the authentication token. The endpoint name is
   * stored so the later connected event can report it.
   */
  private val lifecycle = object : ConnectionLifecycleCallback() {
    override fun onConnectionInitiated(id: String, info: ConnectionInfo) {
      names[id] = info.endpointName
      client.acceptConnection(id, payloads)
    }

    override fun onConnectionResult(id: String, result: ConnectionResolution) {
      if (result.status.isSuccess) {
        // An id with no recorded name is reported with an empty string.
        notifyListeners("connected", JSObject().put("id", id).put("name", names[id] ?: ""))
      } else {
        notifyListeners("failed", JSObject().put("id", id).put("code", result.status.statusCode))
      }
    }

    override fun onDisconnected(id: String) {
      names.remove(id)
      notifyListeners("disconnected", JSObject().put("id", id))
    }
  }

  private val payloads = object : PayloadCallback() {
    override fun onPayloadReceived(id: String, payload: Payload) {
      // File and stream payloads are dropped silently; only byte arrays are decoded, as UTF-8 to
      // match send.
      if (payload.type != Payload.Type.BYTES) return
      val bytes = payload.asBytes() ?: return
      notifyListeners("message", JSObject().put("id", id).put("data", String(bytes, Charsets.UTF_8)))
    }

    // Transfer progress is not forwarded to JavaScript.
    override fun onPayloadTransferUpdate(id: String, update: PayloadTransferUpdate) {}
  }

  private val discovery = object : EndpointDiscoveryCallback() {
    override fun onEndpointFound(id: String, info: DiscoveredEndpointInfo) {
      notifyListeners("found", JSObject().put("id", id).put("name", info.endpointName))
    }

    override fun onEndpointLost(id: String) {
      notifyListeners("lost", JSObject().put("id", id))
    }
  }

  // ---- Permissions ----

  private fun required(): Array<String> {
    // The list depends on the API level. For example, API 31 yields the three Bluetooth
    // permissions plus fine location, API 33 adds NEARBY_WIFI_DEVICES and drops location, API 29
    // or 30 needs fine location only, and API 28 or lower needs coarse location only.
    val perms = ArrayList<String>()
    val sdk = Build.VERSION.SDK_INT
    if (sdk >= Build.VERSION_CODES.S) {
      perms.add(Manifest.permission.BLUETOOTH_ADVERTISE)
      perms.add(Manifest.permission.BLUETOOTH_CONNECT)
      perms.add(Manifest.permission.BLUETOOTH_SCAN)
    }
    if (sdk >= Build.VERSION_CODES.TIRAMISU) perms.add(Manifest.permission.NEARBY_WIFI_DEVICES)
    when {
      sdk <= Build.VERSION_CODES.P -> perms.add(Manifest.permission.ACCESS_COARSE_LOCATION)
      sdk <= Build.VERSION_CODES.S -> perms.add(Manifest.permission.ACCESS_FINE_LOCATION)
    }
    return perms.toTypedArray()
  }

  private fun withPermissions(call: PluginCall, block: () -> Unit) {
    // Only permissions not yet granted are requested; if none are missing, the block runs
    // immediately on the calling thread.
    val missing = required().filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
    if (missing.isEmpty()) { block(); return }
    // When a request is already pending, the new block is wrapped around the earlier callback, so
    // every waiting block gets the same result, the earliest first. Only the first caller opens
    // the system dialog.
    val prev = permCallback
    permCallback = { ok ->
      prev?.invoke(ok)
      if (ok) block() else call.reject("Permissions refusées (appareils à proximité / Bluetooth / localisation)")
    }
    if (prev == null) activity.runOnUiThread {
      ActivityCompat.requestPermissions(activity, missing.toTypedArray(), REQ_PERMS)
    }
  }

  // ---- API ----

  @PluginMethod
  fun startHost(call: PluginCall) {
    withPermissions(call) {
      val name = call.getString("name") ?: "Hote"
      // The host and discovery options both use P2P_STAR and SERVICE_ID; advertisers and
      // discoverers see each other only if both match.
      val opts = AdvertisingOptions.Builder().setStrategy(Strategy.P2P_STAR).build()
      client.startAdvertising(name, SERVICE_ID, lifecycle, opts)
        .addOnSuccessListener { call.resolve() }
        .addOnFailureListener { e ->
          if (isCode(e, ConnectionsStatusCodes.STATUS_ALREADY_ADVERTISING)) call.resolve()
          else call.reject(msg(e))
        }
    }
  }

  @PluginMethod
  fun stopAdvertising(call: PluginCall) {
    client.stopAdvertising(); call.resolve()
  }

  @PluginMethod
  fun startDiscovery(call: PluginCall) {
    withPermissions(call) {
      val opts = DiscoveryOptions.Builder().setStrategy(Strategy.P2P_STAR).build()
      client.startDiscovery(SERVICE_ID, discovery, opts)
        .addOnSuccessListener { call.resolve() }
        .addOnFailureListener { e ->
          if (isCode(e, ConnectionsStatusCodes.STATUS_ALREADY_DISCOVERING)) call.resolve()
          else call.reject(msg(e))
        }
    }
  }

  @PluginMethod
  fun stopDiscovery(call: PluginCall) {
    client.stopDiscovery(); call.resolve()
  }

  @PluginMethod
  fun connect(call: PluginCall) {
    // Unlike hosting and discovery, connecting does not check permissions first.
    val id = call.getString("endpointId") ?: return call.reject("endpointId manquant")
    val name = call.getString("name") ?: "Joueur"
    client.requestConnection(name, id, lifecycle)
      .addOnSuccessListener { call.resolve() }
      .addOnFailureListener { e ->
        if (isCode(e, ConnectionsStatusCodes.STATUS_ALREADY_CONNECTED_TO_ENDPOINT)) call.resolve()
        else call.reject(msg(e))
      }
  }

  @PluginMethod
  fun send(call: PluginCall) {
    val id = call.getString("endpointId")
    val data = call.getString("data")
    if (id == null || data == null) { call.reject("paramètres manquants"); return }
    // The string is sent as UTF-8 bytes, matching the decoding in onPayloadReceived.
    client.sendPayload(id, Payload.fromBytes(data.toByteArray(Charsets.UTF_8)))
      .addOnSuccessListener { call.resolve() }
      .addOnFailureListener { e -> call.reject(msg(e)) }
  }

  @PluginMethod
  fun disconnect(call: PluginCall) {
    val id = call.getString("endpointId")
    // A missing endpointId still resolves, doing nothing.
    if (id != null) client.disconnectFromEndpoint(id)
    call.resolve()
  }

  @PluginMethod
  fun stopAll(call: PluginCall) {
    stopEverything(); call.resolve()
  }

  /**
   * Stops both radio roles, drops every endpoint and forgets stored names; it is shared by stopAll
   * and plugin teardown.
   */
  private fun stopEverything() {
    client.stopAdvertising()
    client.stopDiscovery()
    client.stopAllEndpoints()
    names.clear()
  }

  /**
   * Any exception that is not an ApiException never matches a status code, so the caller rejects
   * it.
   */
  private fun isCode(e: Exception, code: Int): Boolean =
    (e as? ApiException)?.statusCode == code

  private fun msg(e: Exception): String = e.message ?: "erreur Nearby"

  override fun handleOnDestroy() {
    stopEverything()
    super.handleOnDestroy()
  }
}
