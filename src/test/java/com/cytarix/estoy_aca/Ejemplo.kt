/*
 * Runs the app's start once and prints what happens instead of asserting anything. MainActivity is
 * launched from a cytarix group link. The engine's messenger then asks for the tapped-notification
 * data, shows a notification and asks whether Bluetooth is on. Finally every notification posted
 * to Robolectric's NotificationManager is printed with its title, text, channel and icon resource
 * name.
 */
package com.cytarix.estoy_aca

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start: Android opens the app from a group link, then Dart's part is played through the messenger. */
@RunWith(RobolectricTestRunner::class)
class Ejemplo {
    @Test
    fun arrancar() {
        val enlace = Intent(Intent.ACTION_VIEW, Uri.parse("cytarix://grupo/ABC123"))
        val app = Robolectric.buildActivity(MainActivity::class.java, enlace).setup().get()
        // The !! holds because flutterEngine is set in onCreate, which setup() has already run.
        val dart = app.flutterEngine!!.dartExecutor.binaryMessenger

        // Each print shows the Reply's toString: the plain value, "error CODE: message", or "not
        // implemented".
        println("avisoTocado: " + dart.call("cytarix/avisos", "avisoTocado"))
        val datos = mapOf("titulo" to "Pedido listo", "cuerpo" to "Tu pedido está listo", "datos" to "{\"pedido\": 7}")
        println("mostrar: " + dart.call("cytarix/avisos", "mostrar", datos))
        println("bluetoothEncendido: " + dart.call("cytarix/ble", "bluetoothEncendido"))

        val avisos = app.getSystemService(NotificationManager::class.java)
        for (aviso in shadowOf(avisos).allNotifications) {
            println("aviso: " + aviso.extras.getString(Notification.EXTRA_TITLE) + " / " +
                aviso.extras.getString(Notification.EXTRA_TEXT) + " (canal " + aviso.channelId +
                ", icono " + app.resources.getResourceName(aviso.smallIcon.resId) + ")")
        }
    }
}
