/*
 * Main screen that edits the settings TiltMonitorService reads from the shared preferences file,
 * starts and stops that service, and shows what the service reports. The slider and the repeat
 * switch write preferences directly. The monitor switch only sends intents; the service writes the
 * monitoring flag, and the preference listener copies that flag back into the switch and the
 * status text through showMonitoring. followingFlag stops that copying from sending intents again.
 * The preference listener lives from onCreate to onDestroy, but the tilt receiver only from
 * onStart to onStop, so tilt readings show only while the screen is visible.
 */
package com.example.tiltalert

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle

import androidx.core.content.ContextCompat

import com.example.tiltalert.databinding.ActivityMainBinding

class MainActivity : Activity() {

    /**
     * Set in onCreate before any listener or receiver that reads it is attached.
     */
    private lateinit var binding: ActivityMainBinding

    // サービスと同じ設定ファイル
    private val prefs by lazy { getSharedPreferences(TiltMonitorService.PREFS, MODE_PRIVATE) }

    // True while the switch is set from the monitoring flag, so that does not start or stop the
    // service again.
    private var followingFlag = false

    // The service writes the monitoring flag itself; the switch and status follow it.
    private val prefListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == TiltMonitorService.KEY_MONITORING) showMonitoring()
    }

    /**
     * Receives the service's tilt broadcasts while registered between onStart and onStop.
     */
    private val tiltReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without the extra shows 0.
            val tiltDeg = intent.getFloatExtra(TiltMonitorService.EXTRA_TILT_DEG, 0f)
            binding.tiltValueText.text = getString(R.string.current_tilt, tiltDeg)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Clamped like the service, since the slider rejects values outside 0..90.
        val threshold = prefs.getFloat(TiltMonitorService.KEY_THRESHOLD_DEG, 15f).coerceIn(0f, 90f)
        // Set before the change listener is added, so restoring the saved value writes nothing
        // back. A stored 120 shows as 90 but stays 120 in preferences until the slider moves.
        binding.thresholdSlider.value = threshold
        showThreshold(threshold)
        // Each move saves the threshold at once, and the service applies it without a restart.
        binding.thresholdSlider.addOnChangeListener { _, value, _ ->
            prefs.edit().putFloat(TiltMonitorService.KEY_THRESHOLD_DEG, value).apply()
            showThreshold(value)
        }

        // Restored before its listener is attached, for the same reason as the slider; a missing
        // key means off.
        binding.repeatSwitch.isChecked = prefs.getBoolean(TiltMonitorService.KEY_REPEAT_ALERT, false)
        binding.repeatSwitch.setOnCheckedChangeListener { _, checked ->
            prefs.edit().putBoolean(TiltMonitorService.KEY_REPEAT_ALERT, checked).apply()
        }

        // Runs before the monitor listener exists, so the initial state cannot start or stop the
        // service.
        showMonitoring()
        binding.monitorSwitch.setOnCheckedChangeListener { _, checked ->
            if (followingFlag) return@setOnCheckedChangeListener
            // An intent with no action means start; the stop path adds ACTION_STOP.
            val intent = Intent(this, TiltMonitorService::class.java)
            if (checked) {
                // ContextCompat calls startForegroundService on API 26 and later, and plain
                // startService below that.
                ContextCompat.startForegroundService(this, intent)
            } else {
                // The service's own stop path, as the notification's 停止 action takes.
                startService(intent.setAction(TiltMonitorService.ACTION_STOP))
            }
        }
        // SharedPreferences keeps listeners only weakly, so the listener is held in a field.
        prefs.registerOnSharedPreferenceChangeListener(prefListener)

        // Android 13 以降は通知の表示に許可が必要
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
    }

    override fun onStart() {
        super.onStart()
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        ContextCompat.registerReceiver(
            this,
            tiltReceiver,
            IntentFilter(TiltMonitorService.ACTION_TILT_UPDATE),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onStop() {
        unregisterReceiver(tiltReceiver)
        super.onStop()
    }

    override fun onDestroy() {
        // Paired with the registration in onCreate, so the switch also follows flag changes made
        // while the screen is stopped.
        prefs.unregisterOnSharedPreferenceChangeListener(prefListener)
        super.onDestroy()
    }

    private fun showThreshold(value: Float) {
        // One decimal and a degree sign, e.g. 42 gives 42.0°.
        binding.thresholdValueText.text = "%.1f°".format(value)
    }

    private fun showMonitoring() {
        // False until the service has written the flag.
        val on = prefs.getBoolean(TiltMonitorService.KEY_MONITORING, false)
        // Changing isChecked fires the monitor listener; the flag makes it return early. Example:
        // the flag turns false, the switch goes from on to off, and no stop intent is sent.
        followingFlag = true
        binding.monitorSwitch.isChecked = on
        followingFlag = false
        binding.statusText.text = if (on) "監視中" else "停止中"
    }
}
