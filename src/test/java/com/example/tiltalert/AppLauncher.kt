package com.example.tiltalert

import android.widget.Switch
import android.widget.TextView

import com.google.android.material.slider.Slider

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app the way Android would, under Robolectric (the host here), and prints what the
 * main screen shows. Not a test: the README's start command runs it with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val ids = listOf(R.id.titleText, R.id.monitorSwitch, R.id.statusText, R.id.tiltValueText,
            R.id.thresholdLabel, R.id.thresholdValueText, R.id.repeatSwitch)
        for (id in ids) {
            val view = activity.findViewById<TextView>(id)!!
            val state = if (view !is Switch) "" else if (view.isChecked) " [ON]" else " [OFF]"
            println("${activity.resources.getResourceEntryName(id)}: ${view.text}$state")
        }
        val slider = activity.findViewById<Slider>(R.id.thresholdSlider)!!
        println("thresholdSlider: ${slider.value} (${slider.valueFrom}..${slider.valueTo})")
    }
}
