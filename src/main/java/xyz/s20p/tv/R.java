package xyz.s20p.tv;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int s20p_activation_clean = 2131034212;
    public static int s20p_background = 2131034213;
    public static int s20p_background_hd = 2131034214;
    public static int s20p_channel_fallback = 2131034215;
    public static int s20p_fire_tv_tile = 2131034216;
    public static int s20p_guide_logo = 2131034217;
    public static int s20p_icon = 2131034218;
    public static int s20p_launcher = 2131034219;
    public static int s20p_tv_banner = 2131034220;
  }

  public static final class id {
    private id() {}

    public static int activate = 2131165223;
    public static int catch_up = 2131165230;
    public static int favorites = 2131165293;
    public static int live_tv = 2131165311;
    public static int management_code = 2131165312;
    public static int movies = 2131165314;
    public static int playlist = 2131165324;
    public static int poster_load_pending = 2131165326;
    public static int qr = 2131165327;
    public static int settings = 2131165334;
    public static int tv_shows = 2131165364;
  }

  public static final class xml {
    private xml() {}

    public static int playlist_network = 2131623936;
    public static int update_paths = 2131623937;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131492864;
  }
}
