package ci.mdt.mobile;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}
    public static int ic_launcher_background = 0x7f070072;
    public static int ic_launcher_foreground = 0x7f070073;
    public static int ic_mdt_brand = 0x7f070074;
    public static int mdt_launcher_foreground = 0x7f070075;
    public static int mdt_logo_full = 0x7f070076;
    public static int mdt_logo_mark = 0x7f070077;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_round = 0x7f0c0001;
  }

  public static final class style {
    private style() {}
    public static int Theme_MDTMobile = 0x7f0e010e;
  }

  public static final class xml {
    private xml() {}
    public static int file_paths = 0x7f100000;
  }
}
