package com.brivaza.bfsdk;

public final class R {
  private R() {}

  public static final class attr {
    public static int useBackgroundAudio = 2130969866;

    private attr() {}
  }

  public static final class color {
    public static int black = 2131099682;

    public static int purple_200 = 2131100343;

    public static int purple_500 = 2131100344;

    public static int purple_700 = 2131100345;

    public static int seek_bar_background = 2131100365;

    public static int seek_bar_progress = 2131100366;

    public static int seek_bar_secondary_progress = 2131100367;

    public static int teal_200 = 2131100377;

    public static int teal_700 = 2131100378;

    public static int white = 2131100390;

    private color() {}
  }

  public static final class dimen {
    public static int seek_bar_thickness = 2131165886;

    public static int seek_bar_thumb_size = 2131165887;

    private dimen() {}
  }

  public static final class drawable {
    public static int airplay = 2131230811;

    public static int back_30 = 2131230820;

    public static int baseline_pause_24 = 2131230821;

    public static int bbb_splash = 2131230822;

    public static int chromecast = 2131230887;

    public static int closed_caption = 2131230889;

    public static int closed_caption_gray = 2131230890;

    public static int focus_selector = 2131231022;

    public static int forward_30 = 2131231023;

    public static int fullscreen = 2131231024;

    public static int fullscreen_exit = 2131231025;

    public static int ic_baseline_arrow_back_24 = 2131231031;

    public static int ic_baseline_cast_24 = 2131231032;

    public static int ic_baseline_cast_24_unfocused = 2131231033;

    public static int ic_baseline_cast_connected_24 = 2131231034;

    public static int ic_baseline_cast_connected_24_unfocused = 2131231035;

    public static int ic_baseline_circle_24 = 2131231036;

    public static int ic_baseline_closed_caption_24 = 2131231037;

    public static int ic_baseline_closed_caption_24_unfocused = 2131231038;

    public static int ic_baseline_closed_caption_off_24 = 2131231039;

    public static int ic_baseline_closed_caption_off_24_unfocused = 2131231040;

    public static int ic_baseline_fiber_manual_record_100 = 2131231041;

    public static int ic_baseline_fiber_manual_record_red_100 = 2131231042;

    public static int ic_baseline_forward_30_24 = 2131231043;

    public static int ic_baseline_forward_30_24_unfocused = 2131231044;

    public static int ic_baseline_fullscreen_24 = 2131231045;

    public static int ic_baseline_fullscreen_exit_24 = 2131231046;

    public static int ic_baseline_pause_100 = 2131231047;

    public static int ic_baseline_pause_grey_100 = 2131231048;

    public static int ic_baseline_picture_in_picture_24 = 2131231049;

    public static int ic_baseline_play_arrow_100 = 2131231050;

    public static int ic_baseline_play_arrow_grey_100 = 2131231051;

    public static int ic_baseline_play_arrow_white_100 = 2131231052;

    public static int ic_baseline_replay_10_24 = 2131231053;

    public static int ic_baseline_replay_30_24 = 2131231054;

    public static int ic_baseline_replay_30_24_unfocused = 2131231055;

    public static int ic_baseline_restart_alt_focused_100 = 2131231056;

    public static int ic_baseline_restart_alt_unfocused_100 = 2131231057;

    public static int ic_baseline_settings_24 = 2131231058;

    public static int ic_baseline_settings_24_unfocused = 2131231059;

    public static int ic_baseline_skip_previous_24 = 2131231060;

    public static int ic_baseline_speed_24 = 2131231061;

    public static int ic_baseline_speed_24_unfocused = 2131231062;

    public static int ic_baseline_tap_and_play_24 = 2131231063;

    public static int ic_launcher_background = 2131231109;

    public static int ic_launcher_foreground = 2131231110;

    public static int pause = 2131231356;

    public static int play = 2131231357;

    public static int seek_bar = 2131231403;

    public static int seek_thumb = 2131231404;

    public static int settings = 2131231405;

    public static int subtitles = 2131231415;

    private drawable() {}
  }

  public static final class id {
    public static int aspect_ration_frame_layout = 2131361894;

    public static int subtitle_view = 2131362587;

    public static int surface_view = 2131362589;

    private id() {}
  }

  public static final class layout {
    public static int view_video_subtitles = 2131558626;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623938;

    public static int ic_launcher_round = 2131623941;

    private mipmap() {}
  }

  public static final class string {
    public static int airplay = 2131820571;

    public static int app_name = 2131820574;

    public static int broadcast_name = 2131820580;

    public static int chromecast = 2131820670;

    public static int closed_captions = 2131820672;

    public static int fullscreen = 2131820787;

    public static int message_overlay = 2131820851;

    public static int null_time = 2131820916;

    public static int options = 2131820917;

    public static int play_button = 2131820923;

    public static int player_background = 2131820924;

    public static int player_channel_desc = 2131820925;

    public static int player_channel_name = 2131820926;

    public static int poster_image = 2131820927;

    public static int poster_image_description = 2131820928;

    public static int send_to_apple_airplay = 2131820941;

    public static int send_to_google_chromecast = 2131820942;

    public static int site_name = 2131820943;

    public static int skip_back_button = 2131820944;

    public static int skip_forward_button = 2131820945;

    private string() {}
  }

  public static final class style {
    public static int Theme_PlayerRefresh = 2131886994;

    public static int Theme_PlayerRefresh_AppBarOverlay = 2131886995;

    public static int Theme_PlayerRefresh_NoActionBar = 2131886996;

    public static int Theme_PlayerRefresh_PopupOverlay = 2131886997;

    private style() {}
  }

  public static final class styleable {
    public static int[] BFPlayerAttributes = {2130969866};

    public static int BFPlayerAttributes_useBackgroundAudio;

    private styleable() {}
  }
}
