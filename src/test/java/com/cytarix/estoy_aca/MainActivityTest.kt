/*
 * Drives MainActivity under Robolectric, one job per test, playing Dart by calling its method
 * channels and listening to its event channels through the engine's messenger. Each result is then
 * checked against Robolectric's shadows of the notification, power, Bluetooth and sensor services.
 * Every test starts the activity with iniciar, since the messenger exists only after onCreate.
 * Some shadow state must be set before that call (no Bluetooth) and some may be set after it
 * (adapter enabled, sensor added). Answers that Android delivers through callbacks reach a Reply
 * or Events only after the main looper is idled. Notification taps are replayed by feeding the
 * intent saved in a notification back as a launch or new intent.
 */
package com.cytarix.estoy_aca

import android.app.Notification.EXTRA_TEXT
import android.app.Notification.EXTRA_TITLE
import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Looper.getMainLooper
import android.os.PowerManager
import android.provider.Settings
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowSensor

/** Each job as Android starts the app and Dart calls it, through the stand-in's messenger. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() takes the activity through create, start and resume, so configureFlutterEngine has
     * registered the channels before any call.
     */
    private fun iniciar(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    /**
     * Reads the engine of that controller's own activity, so after destroy() a fresh iniciar()
     * gives a new messenger with newly registered handlers.
     */
    private val ActivityController<MainActivity>.dart get() = get().flutterEngine!!.dartExecutor.binaryMessenger
    /**
     * These are getters rather than stored values, so each test reads the services of the
     * application Robolectric builds for that test.
     */
    private val avisos get() = shadowOf(getApplication().getSystemService(NotificationManager::class.java))
    private val adaptador get() = getApplication().getSystemService(BluetoothManager::class.java).adapter
    private val sensores get() = shadowOf(getApplication().getSystemService(SensorManager::class.java))
    /**
     * The Intent saved inside a notification's contentIntent, which the tests pass to iniciar or
     * newIntent to act as the tap.
     */
    private fun datosDelToque(id: Int) = shadowOf(avisos.getNotification(id).contentIntent).savedIntent
    /**
     * The argument map for anunciar: the payload bytes under the key datos.
     */
    private fun anuncio(datos: ByteArray) = mapOf("datos" to datos)

    @Test
    fun mostrarAvisos() {
        val actividad = iniciar()
        val dart = actividad.dart
        // A single channel, with id avisos, must exist right after start, before any notification
        // is shown.
        assertEquals(listOf("avisos"), avisos.notificationChannels.map { it.id })
        dart.call("cytarix/avisos", "mostrar", mapOf("titulo" to "Pedido", "cuerpo" to "Listo", "datos" to "a"))
        // Without titulo or cuerpo, the notification falls back to the title Estoy Acá and empty
        // text, as the next assertion expects.
        dart.call("cytarix/avisos", "mostrar", mapOf("datos" to "b"))
        // Notification ids are expected to start at 1 and rise by one with each mostrar call.
        val textos = listOf(1, 2).map { avisos.getNotification(it).extras }
            .map { it.getString(EXTRA_TITLE) to it.getString(EXTRA_TEXT) }
        assertEquals(listOf("Pedido" to "Listo", "Estoy Acá" to ""), textos)
        // The datos string travels in the tap intent under the extra cytarix_datos.
        assertEquals(listOf("a", "b"), listOf(1, 2).map { datosDelToque(it).getStringExtra("cytarix_datos") })

        // Backing out and reopening the app keeps counting, so the shown notifications stay
        actividad.destroy()
        // A new activity posting id 3 shows the count lives outside the activity instance; a count
        // restarting at 1 would overwrite the first notification's tap data.
        iniciar().dart.call("cytarix/avisos", "mostrar", mapOf("datos" to "c"))
        assertEquals(listOf("a", "b", "c"), listOf(1, 2, 3).map { datosDelToque(it).getStringExtra("cytarix_datos") })
    }

    @Test
    fun abrirDesdeUnAviso() {
        val corriendo = iniciar()
        corriendo.dart.call("cytarix/avisos", "mostrar", mapOf("datos" to "{\"chat\": 3}"))
        // Starting a second activity with the tap intent plays a cold start from the notification.
        val abierta = iniciar(datosDelToque(1)).dart
        // The tapped data is handed over once; the second call gets null, so Dart never handles
        // the same tap twice.
        assertEquals("{\"chat\": 3}", abierta.call("cytarix/avisos", "avisoTocado").value)
        assertNull(abierta.call("cytarix/avisos", "avisoTocado").value)

        // A tap while the app is running arrives through onNewIntent and is pushed to Dart as the
        // method abrir, exactly once.
        corriendo.newIntent(datosDelToque(1))
        val (canal, llamada) = corriendo.dart.sentToDart.single()
        assertEquals(listOf("cytarix/avisos", "abrir", "{\"chat\": 3}"), listOf(canal, llamada.method, llamada.arguments))
    }

    @Test
    fun unirseAUnGrupoPorEnlace() {
        fun datos(enlace: String) =
            iniciar(Intent(Intent.ACTION_VIEW, Uri.parse(enlace))).dart.call("cytarix/avisos", "avisoTocado").value
        // %22 and %5C decode to a quote and a backslash; those and the hyphen are dropped, giving
        // AB12, so the JSON stays well formed.
        assertEquals("""{"evento": "unirse_grupo", "codigo": "AB12"}""", datos("cytarix://grupo/A%22B%5C1-2"))
        // Only the cytarix scheme with host grupo counts; another scheme or host leaves nothing
        // pending.
        assertNull(datos("https://grupo/AB12"))
        assertNull(datos("cytarix://chat/AB12"))
    }

    @Test
    fun bateria() {
        val actividad = iniciar()
        val dart = actividad.dart
        // Robolectric's PowerManager reports no exemption until the shadow sets one, so the first
        // answer is false.
        assertEquals(false, dart.call("cytarix/avisos", "bateriaSinRestricciones").value)
        shadowOf(actividad.get().getSystemService(PowerManager::class.java))
            .setIgnoringBatteryOptimizations(getApplication().packageName, true)
        assertEquals(true, dart.call("cytarix/avisos", "bateriaSinRestricciones").value)

        val paquete = Uri.parse("package:com.cytarix.estoy_aca")
        // Asks for Android's request screen, with the package: URI of this app as data.
        dart.call("cytarix/avisos", "pedirBateriaSinRestricciones")
        val pedido = shadowOf(actividad.get()).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS to paquete, pedido.action to pedido.data)

        // A phone without the request screen opens the app's details instead
        val detalles = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, paquete)
        // With checkActivities(true), startActivity throws for intents nothing resolves, so the
        // request screen fails and only the details intent registered below can start.
        shadowOf(getApplication()).checkActivities(true)
        shadowOf(getApplication().packageManager).addResolveInfoForIntent(
            detalles, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "ajustes"; name = "Detalles" } },
        )
        dart.call("cytarix/avisos", "pedirBateriaSinRestricciones")
        assertEquals(detalles.action, shadowOf(actividad.get()).nextStartedActivity.action)
    }

    @Test
    fun bluetoothEncendido() {
        val dart = iniciar().dart
        // The shadow adapter starts disabled, so the first answer is false.
        assertEquals(false, dart.call("cytarix/ble", "bluetoothEncendido").value)
        shadowOf(adaptador).setEnabled(true)
        assertEquals(true, dart.call("cytarix/ble", "bluetoothEncendido").value)
    }

    @Test
    fun celularSinBluetooth() {
        // This is set before iniciar so the activity starts on a phone with no adapter; both BLE
        // actions then answer the error SIN_BLE.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        val dart = iniciar().dart
        assertEquals(false, dart.call("cytarix/ble", "bluetoothEncendido").value)
        assertEquals("SIN_BLE", dart.call("cytarix/ble", "anunciar", anuncio(byteArrayOf(1))).errorCode)
        assertEquals("SIN_BLE", dart.call("cytarix/ble", "buscar").errorCode)
    }

    @Test
    fun anunciar() {
        val dart = iniciar().dart
        shadowOf(adaptador).setEnabled(true)
        // The payload starts with 0x45 0x41, the same two bytes buscar filters on.
        val datos = byteArrayOf(0x45, 0x41, 1, 2)
        val respuesta = dart.call("cytarix/ble", "anunciar", anuncio(datos))
        // The answer comes from the advertise callback posted to the main looper, so it is set
        // only after idle().
        shadowOf(getMainLooper()).idle()
        assertEquals(true, respuesta.value)
        val emisor = shadowOf(adaptador.bluetoothLeAdvertiser)
        // The bytes go out unchanged as manufacturer data under id 0xFFFF.
        assertArrayEquals(datos, emisor.lastAdvertisingData.manufacturerSpecificData[0xFFFF])
        assertEquals(1, emisor.advertisementRequestCount)
        dart.call("cytarix/ble", "dejarDeAnunciar")
        assertEquals(0, emisor.advertisementRequestCount)

        // 40 payload bytes exceed the 31-byte legacy advertising packet, so the start fails and
        // the reply is the error ANUNCIO_FALLO.
        val grande = dart.call("cytarix/ble", "anunciar", anuncio(ByteArray(40)))
        shadowOf(getMainLooper()).idle()
        assertEquals("ANUNCIO_FALLO", grande.errorCode)
    }

    @Test
    fun buscar() {
        val dart = iniciar().dart
        shadowOf(adaptador).setEnabled(true)
        // The sink is attached before buscar, so every result delivered afterwards lands in
        // encontrados.
        val encontrados = dart.listen("cytarix/ble/resultados")
        assertEquals(true, dart.call("cytarix/ble", "buscar").value)
        val escaner = shadowOf(adaptador.bluetoothLeScanner)
        // One scan with one filter is expected: id 0xFFFF with data starting 0x45 0x41, since a
        // filter without a mask matches the record's leading bytes.
        val filtro = escaner.activeScans.single().scanFilters().single()
        assertEquals(0xFFFF, filtro.manufacturerId)
        assertArrayEquals(byteArrayOf(0x45, 0x41), filtro.manufacturerData)

        val callback = escaner.scanCallbacks.single()
        val celular = adaptador.getRemoteDevice("00:11:22:33:44:55")
        // Builds a raw advertising record from length, type and value bytes.
        fun registro(vararg bytes: Int) = ScanRecord.parseFromBytes(ByteArray(bytes.size) { bytes[it].toByte() })
        // Length 6, type 0xFF (manufacturer data), id 0xFFFF little-endian, then 0x45 0x41 7;
        // datos is expected to be the three bytes after the id.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(celular, registro(6, 0xFF, 0xFF, 0xFF, 0x45, 0x41, 7), -60, 0))
        // A flags-only record (type 0x01) with no manufacturer data, which must be skipped, since
        // exactly one value arrives.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(celular, registro(2, 0x01, 0x06), -50, 0))
        // A scan failure must reach Dart as the stream error code BUSQUEDA_FALLO.
        callback.onScanFailed(ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED)
        // Results and errors are posted to the main looper, so it is idled before reading them.
        shadowOf(getMainLooper()).idle()
        val encontrado = encontrados.values.single() as Map<*, *>
        assertArrayEquals(byteArrayOf(0x45, 0x41, 7), encontrado["datos"] as ByteArray)
        assertEquals(-60, encontrado["rssi"])
        assertEquals(listOf("BUSQUEDA_FALLO"), encontrados.errors)

        dart.call("cytarix/ble", "dejarDeBuscar")
        // Stopping must unregister the one scan callback.
        assertTrue(escaner.scanCallbacks.isEmpty())
    }

    @Test
    fun brujula() {
        val dart = iniciar().dart
        // With no rotation vector sensor present, listening fails at once with SIN_BRUJULA.
        assertEquals(listOf("SIN_BRUJULA"), dart.listen("cytarix/brujula").errors)

        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        sensores.addSensor(sensor)
        val rumbos = dart.listen("cytarix/brujula")
        // Lying flat, turned 90 degrees to the left: its top points west
        sensores.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(0f, 0f, 0.70710677f, 0.70710677f)).build())
        assertEquals(270.0, rumbos.values.single() as Double, 0.01)
        // Cancelling must unregister the sensor listener.
        dart.cancel("cytarix/brujula")
        assertTrue(sensores.listeners.isEmpty())
    }

    @Test
    fun cerrarDetieneTodo() {
        val actividad = iniciar()
        shadowOf(adaptador).setEnabled(true)
        sensores.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
        actividad.dart.call("cytarix/ble", "anunciar", anuncio(byteArrayOf(0x45, 0x41)))
        actividad.dart.call("cytarix/ble", "buscar")
        actividad.dart.listen("cytarix/brujula")
        // destroy() alone, with no dejar... call from Dart, must stop advertising, scanning and
        // the compass listener.
        actividad.destroy()
        assertEquals(0, shadowOf(adaptador.bluetoothLeAdvertiser).advertisementRequestCount)
        assertTrue(shadowOf(adaptador.bluetoothLeScanner).scanCallbacks.isEmpty())
        assertTrue(sensores.listeners.isEmpty())
    }

    @Test
    fun metodoDesconocido() {
        val dart = iniciar().dart
        // A method the activity doesn't know must answer not implemented on both channels.
        assertTrue(dart.call("cytarix/avisos", "otro").notImplemented)
        assertTrue(dart.call("cytarix/ble", "otro").notImplemented)
    }
}
