package com.fennovo.huaxiSurgery.patient;

public final class R {
  private R() {}

  public static final class color {
    public static final int accent = 0x7f050019;
    public static final int black = 0x7f050022;
    public static final int primary = 0x7f050262;
    public static final int primary_dark = 0x7f050263;
    public static final int primary_light = 0x7f050266;
    public static final int white = 0x7f05027f;

    private color() {}
  }

  public static final class drawable {
    public static final int download_test_progress = 0x7f070070;
    public static final int ic_launcher_background = 0x7f070073;
    public static final int ic_launcher_foreground = 0x7f070074;
    public static final int retry_button_bg = 0x7f0700a5;

    private drawable() {}
  }

  public static final class id {
    public static final int btnCancel = 0x7f09006c;
    public static final int btnCheckExist = 0x7f09006d;
    public static final int btnDownloadBatch = 0x7f09006e;
    public static final int btnDownloadSingle = 0x7f09006f;
    public static final int btnGetAudio = 0x7f090070;
    public static final int btnGetVideo = 0x7f090071;
    public static final int etJson = 0x7f0900ca;
    public static final int etUrl = 0x7f0900cb;
    public static final int etVideoId = 0x7f0900cc;
    public static final int hintLabel = 0x7f0900e8;
    public static final int loadErrorText = 0x7f09010b;
    public static final int loadingSpinner = 0x7f090110;
    public static final int logoImage = 0x7f090113;
    public static final int progressBar = 0x7f090174;
    public static final int retryButton = 0x7f09017a;
    public static final int spinnerAudioType = 0x7f0901aa;
    public static final int splashContainer = 0x7f0901ab;
    public static final int statusArea = 0x7f0901bd;
    public static final int tvDownloadLog = 0x7f0901fe;
    public static final int tvProgressDetail = 0x7f0901ff;
    public static final int tvProgressPercent = 0x7f090200;
    public static final int tvResult = 0x7f090201;
    public static final int webViewContainer = 0x7f090211;

    private id() {}
  }

  public static final class layout {
    public static final int activity_main = 0x7f0c001c;
    public static final int download_test_activity = 0x7f0c0037;

    private layout() {}
  }

  public static final class mipmap {
    public static final int appicon = 0x7f0e0000;
    public static final int ic_launcher = 0x7f0e0001;
    public static final int ic_launcher_round = 0x7f0e0002;
    public static final int logo = 0x7f0e0003;

    private mipmap() {}
  }

  public static final class string {
    public static final int app_name = 0x7f10001c;

    private string() {}
  }

  public static final class style {
    public static final int AppTheme = 0x7f110008;

    private style() {}
  }

  public static final class xml {
    public static final int backup_rules = 0x7f130000;
    public static final int data_extraction_rules = 0x7f130001;
    public static final int file_paths = 0x7f130002;

    private xml() {}
  }
}
