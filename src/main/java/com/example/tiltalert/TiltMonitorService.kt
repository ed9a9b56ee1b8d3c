/*
 * Runs as a foreground service that turns rotation-vector readings into one tilt angle, broadcasts
 * it within the app, shows it in an ongoing notification, and starts a beep-and-vibrate alert once
 * the angle reaches a threshold read from shared preferences. onCreate prepares the beep thread,
 * sensor, SoundPool and preference listener. onStartCommand promotes the service and registers the
 * sensor. onSensorChanged then drives every state change through startAlert and stopAlert. Alarm
 * state, the last angle and the wake lock are shared by the sensor path, the preference listener
 * and the repeat loop, and onDestroy tears all of them down.
 */
package com.example.tiltalert

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.max
import kotlin.math.sqrt

class TiltMonitorService : Service(), SensorEventListener {

    companion object {
        private const val NOTIF_ID = 1001
        private const val CHANNEL_ID = "tilt_monitor"

        /**
         * These are public, unlike the notification ids above, so code outside this class can
         * address the same preferences file, keys, actions and extra.
         */
        const val PREFS = "settings"
        const val KEY_THRESHOLD_DEG = "thresholdDeg"
        const val KEY_REPEAT_ALERT = "repeatAlert"
        const val KEY_MONITORING = "monitoringEnabled"

        const val ACTION_STOP = "com.example.tiltalert.ACTION_STOP"
        /**
         * Sent on every sensor event, limited to this package; EXTRA_TILT_DEG carries the angle in
         * degrees, from 0 up to 180.
         */
        const val ACTION_TILT_UPDATE = "com.example.tiltalert.ACTION_TILT_UPDATE"
        const val EXTRA_TILT_DEG = "tiltDeg"

        // ビープ設定
        private const val BEEP_MS = 200          // 1発の鳴動時間
        private const val BEEP_GAP_MS = 180      // ビープ間隔
        private const val BEEP_COUNT = 5         // 1セットの回数

        // 連続ループ時のセット開始間隔
        private const val REPEAT_PERIOD_MS = 1500L

        // アラート時の WakeLock 保持時間
        private const val WAKELOCK_HOLD_MS = 6000L
    }

    // Prefs
    private val prefs by lazy { getSharedPreferences(PREFS, MODE_PRIVATE) }

    // センサ
    private lateinit var sensorManager: SensorManager
    /**
     * Stays null on devices without a rotation vector sensor, and onStartCommand then stops the
     * service.
     */
    private var rotationVector: Sensor? = null

    // 振動
    private var vibrator: Vibrator? = null

    // ビープ（SoundPool）
    private var soundPool: SoundPool? = null
    /**
     * playWarningSetOnce treats 0 as "no sound" and plays nothing.
     */
    private var beepSoundId: Int = 0
    /**
     * Written by the load-complete listener and read by playWarningSetOnce; until it turns true,
     * alerts vibrate without beeping.
     */
    @Volatile private var beepLoaded: Boolean = false

    // Handler：Main / Beep thread
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Started in onCreate and quit in onDestroy; beepHandler is only valid between those two
     * calls.
     */
    private val beepThread = HandlerThread("beep-thread")
    private lateinit var beepHandler: Handler

    // WakeLock
    private var wakeLock: PowerManager.WakeLock? = null

    // 状態
    private var alarmActive = false
    /**
     * Written by prefListener and read on the sensor path.
     */
    @Volatile private var repeatAlert = false
    @Volatile private var thresholdDeg = 15f
    /**
     * Lets notification rebuilds outside a sensor event show the latest angle; it is 0 until the
     * first event arrives.
     */
    private var lastTiltDeg = 0f

    // ループ管理
    private var repeatingSetRunnable: Runnable? = null
    private var playedOnceInThisAlert = false

    // 設定変更監視
    private val prefListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        when (key) {
            KEY_THRESHOLD_DEG -> {
                // A stored 120 becomes 90, and a negative value becomes 0.
                thresholdDeg = prefs.getFloat(KEY_THRESHOLD_DEG, 15f).coerceIn(0f, 90f)
            }
            KEY_REPEAT_ALERT -> {
                repeatAlert = prefs.getBoolean(KEY_REPEAT_ALERT, false)
            }
        }
        updateNotification(lastTiltDeg)
    }

    override fun onCreate() {
        super.onCreate()

        // The thread must be started before its looper exists to back beepHandler.
        beepThread.start()
        beepHandler = Handler(beepThread.looper)

        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        rotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)

        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        val audioAttrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        soundPool = SoundPool.Builder()
            .setMaxStreams(1)
            .setAudioAttributes(audioAttrs)
            .build()
            .apply {
                // The flag turns true only for a successful load of this sample.
                setOnLoadCompleteListener { _, sampleId, status ->
                    if (status == 0 && sampleId == beepSoundId) beepLoaded = true
                }
                beepSoundId = load(this@TiltMonitorService, R.raw.beep, 1)
            }

        thresholdDeg = prefs.getFloat(KEY_THRESHOLD_DEG, 15f).coerceIn(0f, 90f)
        repeatAlert = prefs.getBoolean(KEY_REPEAT_ALERT, false)

        // SharedPreferences keeps listeners through weak references, so holding this one in a
        // field keeps it alive until onDestroy unregisters it.
        prefs.registerOnSharedPreferenceChangeListener(prefListener)

        ensureNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            stopSelf()
            return START_NOT_STICKY
        }

        val notif = buildNotification(lastTiltDeg)
        // The service goes foreground before the sensor check, so a device without the sensor
        // briefly shows the notification before stopping.
        ServiceCompat.startForeground(
            this,
            NOTIF_ID,
            notif,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
        )

        val s = rotationVector
        if (s != null) {
            // A max report latency of 0 asks for unbatched delivery at game rate.
            sensorManager.registerListener(this, s, SensorManager.SENSOR_DELAY_GAME, 0)
        } else {
            // センサが無い端末ではサービスを継続しても意味がないため終了
            stopSelf()
            return START_NOT_STICKY
        }

        // The monitoring flag is set only once the sensor is registered.
        prefs.edit().putBoolean(KEY_MONITORING, true).apply()
        // After a sticky restart, the intent is null and its action is not ACTION_STOP, so
        // monitoring resumes.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
        prefs.edit().putBoolean(KEY_MONITORING, false).apply()
        prefs.unregisterOnSharedPreferenceChangeListener(prefListener)

        // Unregistering first keeps a late sensor event from restarting the alert that stopAlert
        // ends next.
        sensorManager.unregisterListener(this)
        stopAlert()
        // The flag's listener and stopAlert() post the notification again after Android removed it
        // with the stopped service: take it down, so no 停止 action outlives monitoring.
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIF_ID)

        try { soundPool?.release() } catch (_: Throwable) {}
        soundPool = null

        // Delayed beeps were already removed by stopAlert; quitSafely lets the thread finish
        // without running them.
        try { beepThread.quitSafely() } catch (_: Throwable) {}

        releaseWakeLock()
    }

    override fun onSensorChanged(event: SensorEvent?) {
        if (event == null || event.sensor.type != Sensor.TYPE_ROTATION_VECTOR) return

        // Row 3 of the row-major matrix is the world up axis in device coordinates. Lying face up
        // gives (0, 0, 1), so pitch and roll are both 0. Standing upright in portrait gives (0, 1,
        // 0), so pitch is -90° and the tilt is 90°.
        val r = FloatArray(9)
        SensorManager.getRotationMatrixFromVector(r, event.values)
        // デバイスのPitch/Rollを推定（ラジアン）
        val pitch = atan2(-r[7], r[8])                             // 上下
        val roll = atan2(r[6], sqrt(r[7]*r[7] + r[8]*r[8]))        // 左右

        fun radToDeg(x: Float) = Math.toDegrees(x.toDouble()).toFloat()
        val tiltPitchDeg = abs(radToDeg(pitch))
        val tiltRollDeg = abs(radToDeg(roll))
        // The larger of the two absolute angles wins. Lying face down gives a pitch of ±180, so
        // the tilt is 180.
        val tiltDeg = max(tiltPitchDeg, tiltRollDeg)
        lastTiltDeg = tiltDeg

        // UI向けのブロードキャスト
        sendBroadcast(Intent(ACTION_TILT_UPDATE).setPackage(packageName).putExtra(EXTRA_TILT_DEG, tiltDeg))

        // Notification 更新
        updateNotification(tiltDeg)

        // しきい値判定
        if (!alarmActive && tiltDeg >= thresholdDeg) {
            startAlert()
        } else if (alarmActive && tiltDeg <= (thresholdDeg - 2f)) {
            // ヒステリシス
            stopAlert()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) { /* NO-OP */ }

    // ================= Alert（ビープ + 振動） =================

    private fun startAlert() {
        // Callers reach this only while alarmActive is false, so each crossing starts one alert.
        alarmActive = true
        playedOnceInThisAlert = false

        // 再生開始前に十分な時間だけWakeLock
        acquireWakeLock(WAKELOCK_HOLD_MS)

        if (repeatAlert) {
            startRepeatingSet()
        } else {
            // 1セットのみ
            playWarningSetOnce()
            playedOnceInThisAlert = true
        }

        // 振動（短め）
        try {
            // With no vibrator, this return leaves before the notification refresh below; the next
            // sensor event refreshes it instead.
            val v = vibrator ?: return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(400, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                v.vibrate(400)
            }
        } catch (_: Throwable) { /* NO-OP */ }

        updateNotification(lastTiltDeg)
    }

    private fun stopAlert() {
        alarmActive = false
        playedOnceInThisAlert = false

        stopRepeatingSet()
        try { beepHandler.removeCallbacksAndMessages(null) } catch (_: Throwable) {}

        releaseWakeLock()
        updateNotification(lastTiltDeg)
    }

    /** 1セット鳴動 */
    private fun playWarningSetOnce() {
        val sp = soundPool ?: return
        // Playing is skipped while the sample loads or after a failed load.
        if (!beepLoaded || beepSoundId == 0) return
        acquireWakeLock(2700L)
        try {
            for (i in 0 until BEEP_COUNT) {
                // Beeps start at 0, 380, 760, 1140 and 1520 ms. The last one ends at 1720 ms,
                // inside the 2700 ms wake lock above.
                val t = (i * (BEEP_MS + BEEP_GAP_MS)).toLong()
                // The beeps run on the beep thread, so stopAlert can cancel them all at once with
                // removeCallbacksAndMessages.
                beepHandler.postDelayed({
                    try { sp.play(beepSoundId, 1f, 1f, 1, 0, 1f) } catch (_: Throwable) {}
                }, t)
            }
        } catch (_: Throwable) {
            // 再生不可時は無視（振動のみ）
        }
    }

    /** 連続設定あり時の繰り返し再生 */
    private fun startRepeatingSet() {
        // This guard keeps a second loop from starting while one is scheduled.
        if (repeatingSetRunnable != null) return
        // Each run renews the 6000 ms wake lock, queues a five-beep set and reschedules itself
        // 1500 ms later on the main looper, until stopRepeatingSet removes it.
        repeatingSetRunnable = object : Runnable {
            override fun run() {
                // ループ中はWakeLockを延長
                acquireWakeLock(WAKELOCK_HOLD_MS)
                playWarningSetOnce()
                mainHandler.postDelayed(this, REPEAT_PERIOD_MS)
            }
        }
        // The first set starts at once, on the caller's thread.
        repeatingSetRunnable?.run()
    }

    private fun stopRepeatingSet() {
        repeatingSetRunnable?.let { mainHandler.removeCallbacks(it) }
        repeatingSetRunnable = null
        try { beepHandler.removeCallbacksAndMessages(null) } catch (_: Throwable) {}
    }

    // ================= Notification & Channel =================

    private fun ensureNotificationChannel() {
        // Channels exist only from API 26; earlier versions ignore the channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Low importance keeps the notification silent; alert sound comes from SoundPool alone.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "傾きアラート監視",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "端末の傾きを監視してアラートを鳴らします"
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        nm.createNotificationChannel(channel)
    }

    private fun buildNotification(tiltDeg: Float): Notification {
        val stopIntent = Intent(this, TiltMonitorService::class.java).apply {
            action = ACTION_STOP
        }
        // Request codes 1 and 0 keep the stop and open intents apart. FLAG_UPDATE_CURRENT reuses
        // them on each rebuild, and API 31 and later require an explicit mutability flag.
        val stopPending = PendingIntent.getService(
            this,
            1,
            stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                PendingIntent.FLAG_IMMUTABLE else 0
        )

        val openApp = Intent(this, MainActivity::class.java)
        val openPending = PendingIntent.getActivity(
            this,
            0,
            openApp,
            PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                PendingIntent.FLAG_IMMUTABLE else 0
        )

        // Gives, for example, "傾き 16.2° / しきい値 15.0°（警告中）" during an alert.
        val text = "傾き ${format(tiltDeg)}° / しきい値 ${format(thresholdDeg)}°${if (alarmActive) "（警告中）" else ""}"

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("傾きアラート監視中")
            .setContentText(text)
            .setContentIntent(openPending)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setCategory(Notification.CATEGORY_SERVICE)
            .addAction(0, "停止", stopPending)
            .build()
    }

    private fun updateNotification(tiltDeg: Float) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The same id replaces the foreground notification in place; this runs on every sensor
        // event.
        nm.notify(NOTIF_ID, buildNotification(tiltDeg))
    }

    // ================= Helpers =================

    private fun acquireWakeLock(ms: Long) {
        try {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            // The lock is created once and reused for the service's lifetime.
            val wl = wakeLock ?: pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "TiltAlertLevel:BeepWakeLock"
            ).also { it.setReferenceCounted(false); wakeLock = it }
            wl.acquire(ms)
        } catch (_: Throwable) { /* NO-OP */ }
    }

    private fun releaseWakeLock() {
        try {
            // A timed lock may already have expired, and releasing an unheld lock throws, so
            // isHeld is checked first.
            wakeLock?.let { if (it.isHeld) it.release() }
        } catch (_: Throwable) { /* NO-OP */ }
    }

    /**
     * Formats with the default locale, for example 12.34 becomes "12.3", or "12,3" in locales that
     * use a decimal comma.
     */
    private fun format(v: Float): String = "%.1f".format(v)
}
