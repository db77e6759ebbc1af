package com.cytarix.estoy_aca

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import kotlin.math.atan2

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

/**
 * Puente al Bluetooth de baja energía (BLE) de Android, a la brújula y a los avisos del sistema.
 *
 * Canal: "cytarix/ble"
 *   - anunciar(datos: ByteArray)  → empieza a emitir datos en el anuncio
 *   - dejarDeAnunciar()           → deja de emitir
 *   - buscar() → EventChannel     → vigila los anuncios de celulares con Estoy Acá cerca
 *   - dejarDeBuscar()             → deja de buscar
 */
class MainActivity : FlutterActivity() {

    private var anuncio: AdvertiseCallback? = null
    private var busqueda: ScanCallback? = null
    private var brujula: SensorEventListener? = null
    private var resultados: EventChannel.EventSink? = null
    private var canalAvisos: MethodChannel? = null
    private var datosPendientes: String? = null
    // Kept in preferences, as shown notifications outlive the activity and the process
    private var siguienteAviso: Int
        get() = getSharedPreferences("avisos", MODE_PRIVATE).getInt("siguienteAviso", 1)
        set(valor) = getSharedPreferences("avisos", MODE_PRIVATE).edit().putInt("siguienteAviso", valor).apply()

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger

        crearCanalAvisos()

        canalAvisos = MethodChannel(messenger, "cytarix/avisos").apply {
            setMethodCallHandler { call, result ->
                when (call.method) {
                    "mostrar" -> {
                        val titulo = call.argument<String>("titulo") ?: "Estoy Acá"
                        val cuerpo = call.argument<String>("cuerpo") ?: ""
                        mostrarAviso(titulo, cuerpo, call.argument<String>("datos"))
                        result.success(null)
                    }
                    // Al abrirse desde un aviso, devuelve los datos que traía
                    "avisoTocado" -> {
                        // The pending data is handed over once. A second call returns null.
                        result.success(datosPendientes)
                        datosPendientes = null
                    }
                    // ¿Puede correr solo, sin que Android lo frene?
                    "bateriaSinRestricciones" -> {
                        val poder = getSystemService(POWER_SERVICE) as PowerManager
                        result.success(poder.isIgnoringBatteryOptimizations(packageName))
                    }
                    // Abre el permiso para que pueda correr sola
                    "pedirBateriaSinRestricciones" -> {
                        try {
                            startActivity(
                                Intent(
                                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                ).setData(Uri.parse("package:$packageName")),
                            )
                        } catch (_: Exception) {
                            // Si el celular no tiene esa pantalla, se van a los ajustes
                            startActivity(
                                Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                ).setData(Uri.parse("package:$packageName")),
                            )
                        }
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            }
        }

        val canal = MethodChannel(messenger, "cytarix/ble")
        canal.setMethodCallHandler { call, result ->
            when (call.method) {
                "anunciar" -> anunciar(call.argument<ByteArray>("datos")!!, result)
                "dejarDeAnunciar" -> { detenerAnuncio(); result.success(null) }
                "buscar" -> buscar(result)
                "dejarDeBuscar" -> { detenerBusqueda(); result.success(null) }
                "bluetoothEncendido" -> {
                    // No Bluetooth manager or adapter counts as off.
                    val adaptador = adaptador()
                    result.success(adaptador != null && adaptador.isEnabled)
                }
                else -> result.notImplemented()
            }
        }

        // Los resultados de la búsqueda se mandan a quien esté escuchando
        EventChannel(messenger, "cytarix/ble/resultados")
            .setStreamHandler(object : EventChannel.StreamHandler {
                // resultados is set only while Dart is listening.
                override fun onListen(args: Any?, eventos: EventChannel.EventSink) { resultados = eventos }
                override fun onCancel(args: Any?) { resultados = null }
            })

        // Brújula: hacia dónde apunta el celular
        EventChannel(messenger, "cytarix/brujula").setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(args: Any?, eventos: EventChannel.EventSink) = empezarBrujula(eventos)
            override fun onCancel(args: Any?) = detenerBrujula()
        })
    }

    private fun empezarBrujula(eventos: EventChannel.EventSink) {
        val sensores = getSystemService(SENSOR_SERVICE) as SensorManager
        val sensor = sensores.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        if (sensor == null) {
            eventos.error("SIN_BRUJULA", "Este celular no tiene brújula", null)
            return
        }
        // Removes any previous listener first, so only one compass listener is ever registered.
        detenerBrujula()
        val matriz = FloatArray(9)
        val oyente = object : SensorEventListener {
            override fun onSensorChanged(evento: SensorEvent) {
                // The matrix buffer is reused on every event. It holds the 3x3 rotation matrix row
                // by row.
                SensorManager.getRotationMatrixFromVector(matriz, evento.values)
                // Combina el eje largo del celular con la dirección de la cámara, en grados
                val grados = Math.toDegrees(
                    atan2((matriz[1] - matriz[2]).toDouble(), (matriz[4] - matriz[5]).toDouble()),
                )
                // Lo pasamos a rumbo (0 = norte) dentro de los 360
                eventos.success((grados + 360) % 360)
            }
            override fun onAccuracyChanged(sensor: Sensor?, precision: Int) {}
        }
        brujula = oyente
        sensores.registerListener(oyente, sensor, SensorManager.SENSOR_DELAY_UI)
    }

    private fun detenerBrujula() {
        val oyente = brujula ?: return
        brujula = null
        val sensores = getSystemService(SENSOR_SERVICE) as SensorManager
        sensores.unregisterListener(oyente)
    }

    private fun adaptador(): BluetoothAdapter? =
        (getSystemService(BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    // --- Anunciar ---

    private fun anunciar(datos: ByteArray, result: MethodChannel.Result) {
        val emisor = adaptador()?.bluetoothLeAdvertiser
        if (emisor == null) {
            result.error("SIN_BLE", "Este celular no puede anunciarse por Bluetooth", null)
            return
        }
        detenerAnuncio()

        val ajustes = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
            .setConnectable(false)
            .setTimeout(0) // queda anunciando hasta que se lo pidamos detener
            .build()

        // The device name and TX power are left out so the legacy advertisement payload, limited
        // to 31 bytes, has room for the manufacturer data.
        val anuncioCytaRix = AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .setIncludeTxPowerLevel(false)
            .addManufacturerData(MANUFACTURER_ID, datos)
            .build()

        // The result may be answered only once, so this flag lets only the first outcome through:
        // start success, start failure, or the SecurityException below.
        var respondido = false
        val callback = object : AdvertiseCallback() {
            override fun onStartSuccess(ajustesUsados: AdvertiseSettings) {
                if (!respondido) { respondido = true; result.success(true) }
            }
            override fun onStartFailure(codigo: Int) {
                if (!respondido) {
                    respondido = true
                    result.error("ANUNCIO_FALLO", "No se pudo anunciar (código $codigo)", null)
                }
            }
        }
        // Stored before startAdvertising so detenerAnuncio can stop this advertisement even if it
        // is asked to while the start is still pending.
        anuncio = callback

        try {
            emisor.startAdvertising(ajustes, anuncioCytaRix, callback)
        } catch (_: SecurityException) {
            // Cleared so a later detenerAnuncio does not try to stop an advertisement that never
            // started.
            anuncio = null
            if (!respondido) {
                respondido = true
                result.error("PERMISO", "Falta el permiso de Bluetooth", null)
            }
        }
    }

    private fun detenerAnuncio() {
        // The callback is taken and cleared before stopping, so repeated calls do nothing.
        val callback = anuncio ?: return
        anuncio = null
        try {
            adaptador()?.bluetoothLeAdvertiser?.stopAdvertising(callback)
        } catch (_: Exception) {
            // ya estaba detenido
        }
    }

    // --- Buscar ---

    private fun buscar(result: MethodChannel.Result) {
        // The scanner is null when Bluetooth is off or unsupported.
        val escaner = adaptador()?.bluetoothLeScanner
        if (escaner == null) {
            result.error("SIN_BLE", "Bluetooth apagado o no disponible", null)
            return
        }
        detenerBusqueda()

        // Solo dejar pasar celulares con Estoy Acá cerca (que empiecen con nuestra marca "EA")
        val filtro = ScanFilter.Builder()
            .setManufacturerData(MANUFACTURER_ID, PREFIJO, byteArrayOf(0xFF.toByte(), 0xFF.toByte()))
            .build()
        val ajustes = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()

        val callback = object : ScanCallback() {
            override fun onScanResult(tipo: Int, r: ScanResult) {
                // Records without data under MANUFACTURER_ID are skipped.
                val datos = r.scanRecord?.getManufacturerSpecificData(MANUFACTURER_ID) ?: return
                // EventSink calls must run on the main thread, and scan callbacks may arrive on
                // another one. When nothing is listening, resultados is null and the result is
                // dropped.
                runOnUiThread { resultados?.success(mapOf("datos" to datos, "rssi" to r.rssi)) }
            }
            override fun onScanFailed(codigo: Int) {
                runOnUiThread { resultados?.error("BUSQUEDA_FALLO", "La búsqueda falló (código $codigo)", null) }
            }
        }
        busqueda = callback

        try {
            escaner.startScan(listOf(filtro), ajustes, callback)
            // Success only means the scan started. Later failures reach Dart through the event
            // stream from onScanFailed.
            result.success(true)
        } catch (_: SecurityException) {
            busqueda = null
            result.error("PERMISO", "Falta el permiso de Bluetooth", null)
        }
    }

    private fun detenerBusqueda() {
        val callback = busqueda ?: return
        busqueda = null
        try {
            adaptador()?.bluetoothLeScanner?.stopScan(callback)
        } catch (_: Exception) {
            // ya estaba detenido
        }
    }

    /**
     * Stops all three so no callback reaches a destroyed activity.
     */
    override fun onDestroy() {
        detenerAnuncio()
        detenerBusqueda()
        detenerBrujula()
        super.onDestroy()
    }

    // --- Avisos del sistema ---

    private fun crearCanalAvisos() {
        // El canal con el que salen los avisos
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val canal = NotificationChannel(
                "avisos", "Avisos de Estoy Acá",
                NotificationManager.IMPORTANCE_HIGH,
            )
            canal.description = "Pedidos, reservas, mensajes y promos"
            canal.enableVibration(true)
            // Repeating this on every start is harmless, because an existing channel keeps the
            // importance the user chose.
            getSystemService(NotificationManager::class.java).createNotificationChannel(canal)
        }
    }

    private fun mostrarAviso(titulo: String, cuerpo: String, datos: String?) {
        // Each notification gets its own request code. Extras are not part of Intent matching, so
        // a shared code with FLAG_UPDATE_CURRENT would overwrite the datos of earlier
        // notifications.
        val ventana = PendingIntent.getActivity(
            this,
            siguienteAviso,
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("cytarix_datos", datos),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notificador = getSystemService(NotificationManager::class.java)
        // Before O there are no channels, so priority and sound are set on each notification
        // instead.
        val armador = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(this, "avisos")
        } else {
            Notification.Builder(this)
                .setPriority(Notification.PRIORITY_HIGH)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        }
        // The same number is the notification id, so notifications stack instead of replacing each
        // other. It is incremented after use, so the first id is 1.
        notificador.notify(
            siguienteAviso++,
            armador
                .setSmallIcon(applicationInfo.icon)
                .setContentTitle(titulo)
                .setContentText(cuerpo)
                .setStyle(Notification.BigTextStyle().bigText(cuerpo))
                .setAutoCancel(true)
                .setContentIntent(ventana)
                .build(),
        )
    }

    // --- Abrir un chat cuando se toca un aviso ---

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        // Cuando se abre desde cero, puede traer un aviso pegado
        datosPendientes = intent?.getStringExtra("cytarix_datos") ?: datosDeEnlace(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent with neither the extra nor a valid link is ignored.
        val datos = intent.getStringExtra("cytarix_datos") ?: datosDeEnlace(intent) ?: return
        val canal = canalAvisos
        // If the engine channel exists, the data is sent right away. Otherwise it waits in
        // datosPendientes for "avisoTocado".
        if (canal != null) canal.invokeMethod("abrir", datos)
        else datosPendientes = datos // todavía se está levantando el motor
    }

    // Llega al tocar un enlace: cytarix://grupo/<código>
    private fun datosDeEnlace(intent: Intent?): String? {
        val enlace = intent?.data ?: return null
        if (enlace.scheme != "cytarix" || enlace.host != "grupo") return null
        // Keeping only letters and digits stops quotes or backslashes from breaking the JSON
        // below. Letters outside ASCII are also kept. A segment with none of them gives an empty
        // codigo.
        val codigo = enlace.lastPathSegment
            ?.filter { it.isLetterOrDigit() } ?: return null
        return """{"evento": "unirse_grupo", "codigo": "$codigo"}"""
    }

    companion object {
        // ID de "fabricante" para identificar los anuncios de la app.
        const val MANUFACTURER_ID = 0xFFFF

        // Prefijo (E, A) con el que empiezan los anuncios de la app.
        val PREFIJO = byteArrayOf(0x45, 0x41)
    }
}
