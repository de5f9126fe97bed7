/*
 * Runs the ChlgNearby plugin end to end under Robolectric. Each Phone is a MainActivity whose
 * bridge takes calls as JSON messages. Replies are read back from the JavaScript its WebView last
 * evaluated and filed by callbackId. Phones in one process find and connect to each other through
 * the simulated connections client. await drains the main looper and collects from every Phone
 * until a lookup succeeds, and close destroys every Phone made.
 */
package org.drabelio.app

import android.Manifest.permission.*
import android.content.pm.PackageManager.*
import android.os.Looper.getMainLooper
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChlgNearbyPluginTest {

  private val perms = arrayOf(BLUETOOTH_ADVERTISE, BLUETOOTH_CONNECT, BLUETOOTH_SCAN, NEARBY_WIFI_DEVICES)
  private val phones = ArrayList<Phone>()
  private val host by lazy { Phone() }
  private val player by lazy { Phone() }
  private var hostId = ""
  private var playerId = ""

  inner class Phone {
    val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val web = shadowOf(ctl.get().bridge.webView)
    private val replies = ArrayList<JSONObject>()
    private var last: String? = null
    private var n = 0

    init {
      phones.add(this)
      // Each listener's callbackId is the event name itself, so replies("found") gathers every
      // found event.
      for (e in listOf("found", "lost", "connected", "disconnected", "message")) post("addListener", """{"eventName":"$e"}""", e)
    }

    fun collect() {
      val js = web.lastEvaluatedJavascript
      // Only a new string object counts as a new reply, and only the latest evaluation is visible,
      // so await collects after every task. The text after the first '(', minus its last
      // character, is parsed as the JSON.
      if (js !== last) { last = js; replies.add(JSONObject(js.substringAfter('(').dropLast(1))) }
    }

    /**
     * The default id is the method name plus a per-Phone counter, e.g. stopDiscovery0, and it is
     * returned.
     */
    fun post(method: String, options: String = "{}", id: String = method + n++) = id.also {
      (web.getJavascriptInterface("androidBridge") as MessageHandler)
        .postMessage("""{"callbackId":"$id","pluginId":"ChlgNearby","methodName":"$method","options":$options}""")
    }

    fun replies(id: String) = replies.filter { it.getString("callbackId") == id }
    /**
     * Gives the error message of the first reply to that call, or null if the reply has none.
     */
    fun error(id: String) = await { replies(id).firstOrNull() }.optJSONObject("error")?.getString("message")
    fun ok(method: String, options: String = "{}") = assertNull(error(post(method, options)))
    /**
     * Waits until an event of that kind has data whose key equals value, then returns that event's
     * id field.
     */
    fun event(event: String, key: String, value: String) =
      await { replies(event).map { it.getJSONObject("data") }.find { it.getString(key) == value } }.getString("id")
  }

  private fun <T> await(find: () -> T?): T {
    // Runs at most 1000 rounds with a 10 ms sleep each, about ten seconds, before failing with no
    // answer.
    repeat(1000) {
      while (!shadowOf(getMainLooper()).isIdle) { shadowOf(getMainLooper()).runOneTask(); phones.forEach { it.collect() } }
      find()?.let { return it }
      Thread.sleep(10)
    }
    error("no answer")
  }

  private fun pair() {
    // Granted first so these calls skip the request tested in
    // asksForPermissionsThenGoesOnOrRejects.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*perms)
    host.ok("startHost", """{"name":"Alice"}""")
    player.ok("startDiscovery")
    hostId = player.event("found", "name", "Alice")
    player.ok("connect", """{"endpointId":"$hostId","name":"Bob"}""")
    assertEquals(hostId, player.event("connected", "name", "Alice"))
    playerId = host.event("connected", "name", "Bob")
  }

  @After
  fun close() {
    phones.forEach { it.ctl.destroy() }
    shadowOf(getMainLooper()).idle()
  }

  @Test
  fun startsWithPluginRegistered() = Phone().ok("stopDiscovery")

  @Test
  fun asksForPermissionsThenGoesOnOrRejects() {
    for (granted in listOf(true, false)) {
      val phone = Phone()
      val id = phone.post("startHost")
      val request = await { shadowOf(phone.ctl.get()).lastRequestedPermission }
      assertEquals(4711, request.requestCode)
      assertArrayEquals(perms, request.requestedPermissions)
      // Simulates the user's answer, which MainActivity forwards to the plugin for the pending
      // startHost call.
      phone.ctl.get().onRequestPermissionsResult(4711, perms, IntArray(4) { if (granted) PERMISSION_GRANTED else PERMISSION_DENIED })
      assertEquals(!granted, phone.error(id)?.startsWith("Permissions refusées (") ?: false)
    }
  }

  @Test
  fun hostIsFoundUnderItsNameAndLostWhenItStops() {
    pair()
    host.ok("startHost")
    host.ok("stopAdvertising")
    player.event("lost", "id", hostId)
  }

  @Test
  fun connectingMakesBothSidesReportTheOthersName() = pair()

  @Test
  fun textSentEachWayArrivesWithTheSendersId() {
    pair()
    player.ok("send", """{"endpointId":"$hostId","data":"Salut, hôte"}""")
    assertEquals(playerId, host.event("message", "data", "Salut, hôte"))
    host.ok("send", """{"endpointId":"$playerId","data":"42"}""")
    assertEquals(hostId, player.event("message", "data", "42"))
  }

  @Test
  fun disconnectMakesTheOtherSideReportIt() {
    pair()
    player.ok("disconnect", """{"endpointId":"$hostId"}""")
    host.event("disconnected", "id", playerId)
  }

  @Test
  fun stopAllEndsAdvertisingDiscoveryAndConnections() {
    pair()
    host.ok("stopAll")
    player.event("lost", "id", hostId)
    player.event("disconnected", "id", hostId)
    player.ok("stopAll")
    Phone().ok("startHost", """{"name":"Carol"}""")
    // The player ended discovery with stopAll, so the new host must not appear among its found
    // events.
    assertFalse(player.replies("found").toString().contains("Carol"))
  }

  @Test
  fun rejectsMissingParametersAndFailedSends() {
    with(Phone()) {
      assertEquals("endpointId manquant", error(post("connect", """{"name":"Bob"}""")))
      assertEquals("paramètres manquants", error(post("send", """{"endpointId":"x"}""")))
      // With both parameters present, the call reaches the connections client, whose not-connected
      // status 8005 shows in the error.
      assertEquals("8005: ", error(post("send", """{"endpointId":"x","data":"y"}""")))
    }
  }
}
