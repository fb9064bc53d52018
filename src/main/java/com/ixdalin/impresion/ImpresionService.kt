/*
 * Keeps a foreground service running while the page asks for it. Every start intent except a
 * DETENER one posts or refreshes the ongoing notification with the intent's "texto" extra. A
 * DETENER intent removes the notification and stops the service. The channel is created lazily,
 * the first time a notification is built.
 */
package com.ixdalin.impresion

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder

/**
 * Servicio en primer plano del servidor de impresión: mantiene viva la app con una
 * notificación que muestra el texto recibido, hasta que llega la acción DETENER.
 */
class ImpresionService : Service() {

    companion object {
        const val CANAL = "impresion"
        const val ID = 4302
        const val DETENER = "com.ixdalin.impresion.DETENER"
    }

    /**
     * A null intent, which the system passes when it recreates a sticky service, gets the default
     * text.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == DETENER) {
            // Removing the notification before stopSelf, and answering START_NOT_STICKY, keeps the
            // system from bringing the service back.
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        startForeground(ID, notificacion(intent?.getStringExtra("texto") ?: "IXDALIN · servidor de impresión"))
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun notificacion(texto: String): Notification {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26, and IMPORTANCE_LOW posts the notification without
        // sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CANAL) == null) {
            nm.createNotificationChannel(NotificationChannel(CANAL, "Servidor de impresión", NotificationManager.IMPORTANCE_LOW))
        }
        val abrir = PendingIntent.getActivity(
            this, 0, packageManager.getLaunchIntentForPackage(packageName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // The icon is looked up by name, so a build without that drawable gets 0 and falls back to
        // a system icon.
        val icono = resources.getIdentifier("ic_stat_ixdalin", "drawable", packageName)
            .takeIf { it != 0 } ?: android.R.drawable.stat_sys_upload
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> Notification.Builder(this, CANAL)
            else -> Notification.Builder(this)
        }.apply {
            setContentTitle("IXDALIN")
            setContentText(texto)
            setSmallIcon(icono)
            setOngoing(true)
            setOnlyAlertOnce(true)
            setContentIntent(abrir)
        }.build()
    }
}
