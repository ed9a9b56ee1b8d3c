package com.example.tiltalert;

public final class R {
  private R() {}
  public static final class raw {
    private raw() {}
    public static int beep = 0x7f0f0000;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_background = 0x7f0d0001;
    public static int ic_launcher_foreground = 0x7f0d0002;
    public static int ic_launcher_round = 0x7f0d0003;
  }
  public static final class id {
    private id() {}
    public static int monitorSwitch = 0x7f08010e;
    public static int repeatSwitch = 0x7f080168;
    public static int statusText = 0x7f0801a9;
    public static int thresholdLabel = 0x7f0801cd;
    public static int thresholdSlider = 0x7f0801ce;
    public static int thresholdValueText = 0x7f0801cf;
    public static int tiltValueText = 0x7f0801d0;
    public static int titleText = 0x7f0801d4;
  }
  public static final class style {
    private style() {}
    public static int Theme_TiltAlertLevel = 0x7f110274;
  }
  public static final class layout {
    private layout() {}
    public static int activity_main = 0x7f0b001c;
  }
  public static final class string {
    private string() {}
    public static int app_name = 0x7f10001c;
    public static int current_tilt = 0x7f10002f;
    public static int monitoring = 0x7f10005e;
    public static int repeat_alert = 0x7f1000a2;
    public static int threshold_label = 0x7f1000aa;
  }
}
