/*
 * Robolectric tests that drive TiltMonitorService together with MainActivity. The screen's monitor
 * switch queues the start intent, and the test hands that intent to a ServiceController. The tests
 * then feed synthetic rotation-vector events and inspect the tilt broadcast, notification 1001,
 * the wake lock, the vibrator, SoundPool playbacks and the monitoring flag. Robolectric does not
 * run started services by itself, so create, startCommand and destroy are called here in the order
 * Android would call them. The private fields soundPool and beepThread are read by reflection, so
 * renaming either in the service breaks these tests. startFromScreen must run before any helper
 * that reads controller.
 */
package com.example.tiltalert

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.SoundPool
import android.os.HandlerThread
import android.os.Vibrator
import android.widget.Switch
import android.widget.TextView

import com.example.tiltalert.TiltMonitorService.Companion.KEY_MONITORING
import com.example.tiltalert.TiltMonitorService.Companion.KEY_THRESHOLD_DEG
import com.google.android.material.slider.Slider

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSensor
import org.robolectric.util.ReflectionHelpers

import java.util.concurrent.TimeUnit.MILLISECONDS
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class TiltMonitorServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Opened by name; it must be the file the service and screen use.
     */
    private val prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
    private val sensorManager = app.getSystemService(SensorManager::class.java)
    /**
     * Known to SensorManager only once startFromScreen adds it, which lets one test start without
     * it.
     */
    private val rotationVector = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private val monitorSwitch get() = activity.findViewById<Switch>(R.id.monitorSwitch)!!
    private lateinit var controller: ServiceController<TiltMonitorService>
    private val service get() = controller.get()
    /**
     * Reads the service's private soundPool field by name.
     */
    private val soundPool get() = shadowOf(ReflectionHelpers.getField<SoundPool>(service, "soundPool"))

    /** Turns monitoring on from the screen, then plays Android's part: starts the service. */
    private fun startFromScreen(withSensor: Boolean = true) {
        // Added before the start command, so the service can find the sensor when it starts.
        if (withSensor) shadowOf(sensorManager).addSensor(rotationVector)
        monitorSwitch.performClick()
        val intent = shadowOf(app).nextStartedService
        // startId 1 for the first start; later deliveries in a test pass 2.
        controller = Robolectric.buildService(TiltMonitorService::class.java, intent).create().startCommand(0, 1)
        // Reports the beep sample as loaded to the service's SoundPool, as a device would once
        // loading finishes.
        soundPool.notifyResourceLoaded(R.raw.beep, true)
    }

    /** Sends a rotation-vector event for the device turned by pitch (about x), then roll (about y). */
    private fun tilt(pitch: Float, roll: Float = 0f, sensor: Sensor = rotationVector) {
        // Quaternions use half angles. Pitch 10 gives 5°, so the event is about (0.0872, 0, 0,
        // 0.9962).
        val p = Math.toRadians(pitch / 2.0)
        val r = Math.toRadians(roll / 2.0)
        // The product of a roll quaternion about y and a pitch quaternion about x, laid out as x,
        // y, z, w like rotation-vector values.
        val q = floatArrayOf((cos(r) * sin(p)).toFloat(), (sin(r) * cos(p)).toFloat(),
            (-sin(r) * sin(p)).toFloat(), (cos(r) * cos(p)).toFloat())
        // Passing a different sensor lets a test check that the service ignores events from
        // sensors it did not register for.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, q).build())
    }

    /**
     * The -1 default marks a broadcast without the tilt extra.
     */
    private val lastTilt get() =
        shadowOf(app).broadcastIntents.last().getFloatExtra(TiltMonitorService.EXTRA_TILT_DEG, -1f)
    /**
     * Null once the service has removed the notification.
     */
    private val notification get() =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1001)
    private val notificationText get() = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    /**
     * False when no wake lock was ever created.
     */
    private val wakeLockHeld get() = ShadowPowerManager.getLatestWakeLock()?.isHeld == true

    /** Beeps played so far, after letting the given time pass. */
    private fun beepsAfter(ms: Long): Int {
        // Advances the shared clock, running main-thread work that is due, then runs what is due
        // on the beep thread, where beeps are played.
        ShadowLooper.idleMainLooper(ms, MILLISECONDS)
        shadowOf(ReflectionHelpers.getField<HandlerThread>(service, "beepThread").looper).idle()
        return soundPool.getResourcePlaybacks(R.raw.beep).size
    }

    @Test
    fun startRunsInTheForegroundWithTheSensorAndSetsTheFlag() {
        startFromScreen()
        assertEquals(1001, shadowOf(service).lastForegroundNotificationId)
        // Special use has no run-time limit, unlike data sync, which Android times out after hours.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, service.foregroundServiceType)
        assertTrue(shadowOf(sensorManager).hasListener(service, rotationVector))
        assertTrue(prefs.getBoolean(KEY_MONITORING, false))
        assertTrue(monitorSwitch.isChecked)
    }

    @Test
    fun withoutARotationVectorSensorItStopsAndTheFlagStaysFalse() {
        startFromScreen(withSensor = false)
        // The service stops itself when the sensor is missing. destroy then runs its cleanup,
        // which the checks below rely on.
        assertTrue(shadowOf(service).isStoppedBySelf)
        controller.destroy()
        assertFalse(prefs.getBoolean(KEY_MONITORING, false))
        assertFalse(monitorSwitch.isChecked)
        assertNull(notification)
    }

    @Test
    fun tiltReachesTheScreenAndTheNotification() {
        startFromScreen()
        tilt(10f)
        // The broadcast reaches the activity through the main looper, so the looper is idled
        // before the text is read.
        ShadowLooper.idleMainLooper()
        assertEquals("現在の傾き: 10.0°", activity.findViewById<TextView>(R.id.tiltValueText)!!.text.toString())
        assertEquals("傾き 10.0° / しきい値 15.0°", notificationText)
        // A 40° accelerometer event must leave the notification at 10.0°.
        tilt(40f, sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        assertEquals("傾き 10.0° / しきい値 15.0°", notificationText)
    }

    @Test
    fun tiltIsTheLargerOfPitchAndRoll() {
        startFromScreen()
        tilt(25f)
        assertEquals(25f, lastTilt, 0.01f)
        // A roll of -30 reads as 30, so the sign is dropped.
        tilt(0f, -30f)
        assertEquals(30f, lastTilt, 0.01f)
        tilt(10f, -20f)
        // Pitch 10 and roll -20 give 20: the larger magnitude, not a combined angle.
        assertEquals(20f, lastTilt, 0.01f)
    }

    @Test
    fun alertStartsAtTheThresholdAndEndsTwoDegreesBelowIt() {
        startFromScreen()
        tilt(14f)
        // Sets the threshold to the measured tilt, about 14, so the next identical event sits
        // exactly on it; the default 15 kept the first event below.
        prefs.edit().putFloat(KEY_THRESHOLD_DEG, lastTilt).commit()
        assertFalse(wakeLockHeld)
        tilt(14f)
        assertTrue(notificationText.endsWith("（警告中）"))
        // One set is five beeps, all within 2000 ms, plus one 400 ms vibration.
        assertEquals(5, beepsAfter(2000))
        assertEquals(400L, shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds)
        assertTrue(wakeLockHeld)
        // 12.5 is less than 2 below 14, so the alert holds. 11.5 is more than 2 below, so the
        // alert ends and the wake lock is released.
        tilt(12.5f)
        assertTrue(notificationText.endsWith("（警告中）"))
        tilt(11.5f)
        assertEquals("傾き 11.5° / しきい値 14.0°", notificationText)
        assertFalse(wakeLockHeld)
        // Still 5 after three more seconds: no beeps once the alert has ended.
        assertEquals(5, beepsAfter(3000))
    }

    @Test
    fun repeatAlertTurnedOnFromTheScreenPlaysASetEveryPeriodUntilTheAlertEnds() {
        startFromScreen()
        // Turns repeat on; the preference is written before the tilt event.
        activity.findViewById<Switch>(R.id.repeatSwitch)!!.performClick()
        tilt(20f)
        // Sets start at 0, 1500 and 3000 ms; beeps come every 380 ms within a set.
        assertEquals(11, beepsAfter(3200))
        // Ends the alert; the count staying at 11 shows the repeating sets stopped with it.
        tilt(0f)
        assertEquals(11, beepsAfter(3000))
    }

    @Test
    fun thresholdSetOnTheScreenTakesEffectAtOnceClampedTo90() {
        startFromScreen()
        // The slider writes the threshold, and the notification shows 30.0 without a restart.
        activity.findViewById<Slider>(R.id.thresholdSlider)!!.value = 30f
        assertEquals("傾き 0.0° / しきい値 30.0°", notificationText)
        tilt(25f)
        assertFalse(notificationText.endsWith("（警告中）"))
        // 120 lies beyond the slider's range; the service shows it clamped to 90.
        prefs.edit().putFloat(KEY_THRESHOLD_DEG, 120f).commit()
        assertEquals("傾き 25.0° / しきい値 90.0°", notificationText)
    }

    @Test
    fun notificationStopActionAndScreenSwitchEndTheService() {
        startFromScreen()
        tilt(20f)
        val stop = notification.actions[0]
        assertEquals("停止", stop.title)
        // Delivers the PendingIntent's saved intent to onStartCommand directly, as Android would,
        // with startId 2.
        service.onStartCommand(shadowOf(stop.actionIntent).savedIntent, 0, 2)
        assertStopped()

        // Starts again with a new controller, adding the sensor again.
        startFromScreen()
        monitorSwitch.performClick()
        // The stop intent that the second click queued, delivered as Android would.
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        assertStopped()
    }

    /** Plays Android's part once the service has stopped itself: destroys it, then checks its end. */
    private fun assertStopped() {
        assertTrue(shadowOf(service).isStoppedBySelf)
        // destroy runs the service's cleanup, and the checks below rely on it: sensor listener
        // removed, wake lock released, flag cleared, switch following the flag, notification gone.
        controller.destroy()
        assertFalse(shadowOf(sensorManager).hasListener(service))
        assertFalse(wakeLockHeld)
        assertFalse(prefs.getBoolean(KEY_MONITORING, true))
        assertFalse(monitorSwitch.isChecked)
        assertNull(notification)
    }

    @Test
    fun notificationOpensTheMainScreen() {
        startFromScreen()
        // The tap action must be an activity PendingIntent aimed at MainActivity.
        val open = shadowOf(notification.contentIntent)
        assertTrue(open.isActivity)
        assertEquals(MainActivity::class.java.name, open.savedIntent.component!!.className)
    }
}
