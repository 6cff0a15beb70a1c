package at.privario.milleniumbeatz;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher = 2130968576;
    public static int ic_notification = 2130968577;
    public static int ic_pause = 2130968578;
    public static int ic_play = 2130968579;
    public static int ic_stop = 2130968580;

    private drawable() {}
  }

  public static final class style {
    public static int AppTheme = 2131296256;

    private style() {}
  }
}
