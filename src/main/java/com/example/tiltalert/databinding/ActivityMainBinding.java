/*
 * Wraps the inflated main screen layout, looking up each of its eight required child views once
 * and exposing them as final fields. Callers either inflate the layout through one of the two
 * inflate overloads or bind an existing root view, and both paths end in bind, which checks the
 * views in a fixed order. If any view is absent, bind stops at the first missing one and throws a
 * NullPointerException naming its resource. The root must be a ConstraintLayout, since bind casts
 * it before building the binding.
 */
package com.example.tiltalert.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.tiltalert.R;
import com.google.android.material.slider.Slider;

public final class ActivityMainBinding implements ViewBinding {
  private final ConstraintLayout rootView;

  public final Switch monitorSwitch;

  public final Switch repeatSwitch;

  public final TextView statusText;

  public final TextView thresholdLabel;

  public final Slider thresholdSlider;

  public final TextView thresholdValueText;

  public final TextView tiltValueText;

  public final TextView titleText;

  private ActivityMainBinding(ConstraintLayout rootView, Switch monitorSwitch, Switch repeatSwitch,
      TextView statusText, TextView thresholdLabel, Slider thresholdSlider,
      TextView thresholdValueText, TextView tiltValueText, TextView titleText) {
    this.rootView = rootView;
    this.monitorSwitch = monitorSwitch;
    this.repeatSwitch = repeatSwitch;
    this.statusText = statusText;
    this.thresholdLabel = thresholdLabel;
    this.thresholdSlider = thresholdSlider;
    this.thresholdValueText = thresholdValueText;
    this.tiltValueText = tiltValueText;
    this.titleText = titleText;
  }

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, so the returned root is detached.
   */
  public static ActivityMainBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Always passes false so the inflater uses parent only for layout parameters; attaching, when
    // requested, is done by hand on the next line before the views are bound.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityMainBinding bind(View rootView) {
    int id;
    // Each step sets id before its lookup, so breaking out of this labeled block leaves id holding
    // the first missing view; for example, if statusText is absent, id is R.id.statusText and the
    // later lookups never run.
    missingId: {
      id = R.id.monitorSwitch;
      Switch monitorSwitch = ViewBindings.findChildViewById(rootView, id);
      if (monitorSwitch == null) {
        break missingId;
      }

      id = R.id.repeatSwitch;
      Switch repeatSwitch = ViewBindings.findChildViewById(rootView, id);
      if (repeatSwitch == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.thresholdLabel;
      TextView thresholdLabel = ViewBindings.findChildViewById(rootView, id);
      if (thresholdLabel == null) {
        break missingId;
      }

      id = R.id.thresholdSlider;
      Slider thresholdSlider = ViewBindings.findChildViewById(rootView, id);
      if (thresholdSlider == null) {
        break missingId;
      }

      id = R.id.thresholdValueText;
      TextView thresholdValueText = ViewBindings.findChildViewById(rootView, id);
      if (thresholdValueText == null) {
        break missingId;
      }

      id = R.id.tiltValueText;
      TextView tiltValueText = ViewBindings.findChildViewById(rootView, id);
      if (tiltValueText == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      return new ActivityMainBinding((ConstraintLayout) rootView, monitorSwitch, repeatSwitch,
          statusText, thresholdLabel, thresholdSlider, thresholdValueText, tiltValueText,
          titleText);
    }
    // Turns the recorded id into its full resource name for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
