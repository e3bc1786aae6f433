package app.valbefen.music;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f080060;

    public static int ic_launcher_foreground = 0x7f080061;

    public static int ic_launcher_monochrome = 0x7f080062;

    public static int ic_valbefen_mark = 0x7f080059;

    public static int auth_bg_dark = 0x7f08004f;

    public static int auth_bg_light = 0x7f080050;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;

    public static int ic_launcher_round = 0x7f0c0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0d001c;
  }

  public static final class style {
    private style() {}

    public static int Theme_Valbefen = 0x7f0e00f9;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f100000;
  }
}
