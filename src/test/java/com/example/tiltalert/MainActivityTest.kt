/*
 * Robolectric tests of MainActivity against the preferences file it shares with the service. They
 * check that saved settings are restored, that the slider and repeat switch write them back, and
 * that the monitor switch queues start and stop intents. They also check that a change to the
 * monitoring flag only moves the switch and status. The activity is built lazily on first use, so
 * a test can write preferences before it exists.
 */
package com.example.tiltalert

import android.content.Context
import android.widget.Switch
import android.widget.TextView

import com.example.tiltalert.TiltMonitorService.Companion.KEY_MONITORING
import com.example.tiltalert.TiltMonitorService.Companion.KEY_REPEAT_ALERT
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

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Opened by name; the tests only see the activity's writes if this is the file named by
     * TiltMonitorService.PREFS.
     */
    private val prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
    /**
     * setup() drives the activity through creation up to resumed.
     */
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private fun text(id: Int) = activity.findViewById<TextView>(id)!!.text.toString()
    private fun switch(id: Int) = activity.findViewById<Switch>(id)!!
    private val slider get() = activity.findViewById<Slider>(R.id.thresholdSlider)!!

    @Test
    fun opensWithTheSavedSettings() {
        // commit writes synchronously. The slider access below builds the activity first, so it
        // reads these values.
        prefs.edit().putFloat(KEY_THRESHOLD_DEG, 30f).putBoolean(KEY_REPEAT_ALERT, true)
            .putBoolean(KEY_MONITORING, true).commit()
        assertEquals(30f, slider.value)
        assertEquals("30.0°", text(R.id.thresholdValueText))
        assertTrue(switch(R.id.repeatSwitch).isChecked)
        assertTrue(switch(R.id.monitorSwitch).isChecked)
        assertEquals("監視中", text(R.id.statusText))
        assertEquals("しきい値", text(R.id.thresholdLabel))
    }

    @Test
    fun sliderAndRepeatSwitchSaveWhatTheServiceReads() {
        // Setting the value in code still fires the change listener, which saves 42.
        slider.value = 42f
        // Repeat starts off with empty preferences, so one click turns it on.
        switch(R.id.repeatSwitch).performClick()
        assertEquals(42f, prefs.getFloat(KEY_THRESHOLD_DEG, 0f))
        assertEquals("42.0°", text(R.id.thresholdValueText))
        assertTrue(prefs.getBoolean(KEY_REPEAT_ALERT, false))
    }

    @Test
    fun monitorSwitchStartsAndStopsTheService() {
        // The flag is false, so the first click checks the switch and queues a start intent.
        // Nothing runs the service, so the flag stays false, and the second click unchecks the
        // switch and queues the stop intent.
        switch(R.id.monitorSwitch).performClick()
        // nextStartedService takes the intent off Robolectric's queue, so the next read gets the
        // stop intent.
        val started = shadowOf(app).nextStartedService
        assertEquals(TiltMonitorService::class.java.name, started.component!!.className)
        assertNull(started.action)
        switch(R.id.monitorSwitch).performClick()
        assertEquals(TiltMonitorService.ACTION_STOP, shadowOf(app).nextStartedService.action)
    }

    @Test
    fun switchFollowsTheMonitoringFlagWithoutStartingOrStopping() {
        // Builds the activity so its preference listener is registered before the flag changes.
        activity
        prefs.edit().putBoolean(KEY_MONITORING, true).apply()
        assertTrue(switch(R.id.monitorSwitch).isChecked)
        assertEquals("監視中", text(R.id.statusText))
        prefs.edit().putBoolean(KEY_MONITORING, false).apply()
        assertFalse(switch(R.id.monitorSwitch).isChecked)
        assertEquals("停止中", text(R.id.statusText))
        // An empty queue shows that following the flag sent no intent.
        assertNull(shadowOf(app).nextStartedService)
    }
}
