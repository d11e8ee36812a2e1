package com.fennenia.trucks2;

/**
 * Wrapper class for Android resource IDs.
 */
public final class R {
  // This class is not instantiable
  private R() { }

  /**
   * Resource IDs for color assets.
   */
  public static final class color {
    // This class is not instantiable
    private color() { }

    public static int ic_launcher_background = 0x7f010000;
  }

  /**
   * Resource IDs for dimen assets.
   */
  public static final class dimen {
    // This class is not instantiable
    private dimen() { }

    public static int activity_horizontal_margin = 0x7f020000;
    public static int activity_vertical_margin = 0x7f020001;
  }

  /**
   * Resource IDs for drawable assets.
   */
  public static final class drawable {
    // This class is not instantiable
    private drawable() { }

    public static int ic_launcher = 0x7f030004;
  }

  /**
   * Resource IDs for id assets.
   */
  public static final class id {
    // This class is not instantiable
    private id() { }

    public static int action_settings = 0x7f040000;
  }

  /**
   * Resource IDs for layout assets.
   */
  public static final class layout {
    // This class is not instantiable
    private layout() { }

    public static int activity_main = 0x7f050000;
  }

  /**
   * Resource IDs for menu assets.
   */
  public static final class menu {
    // This class is not instantiable
    private menu() { }

    public static int main = 0x7f060000;
  }

  /**
   * Resource IDs for mipmap assets.
   */
  public static final class mipmap {
    // This class is not instantiable
    private mipmap() { }

    public static int ic_launcher = 0x7f070000;
    public static int ic_launcher_foreground = 0x7f070001;
    public static int ic_launcher_round = 0x7f070002;
  }

  /**
   * Resource IDs for raw assets.
   */
  public static final class raw {
    // This class is not instantiable
    private raw() { }

    public static int loading__ip5 = 0x7f080000;
    public static int loading__ipad = 0x7f080001;
  }

  /**
   * Resource IDs for string assets.
   */
  public static final class string {
    // This class is not instantiable
    private string() { }

    public static int action_settings = 0x7f090000;
    public static int app_name = 0x7f090001;
    public static int hello_world = 0x7f090002;
  }

  /**
   * Resource IDs for style assets.
   */
  public static final class style {
    // This class is not instantiable
    private style() { }

    public static int AppBaseTheme = 0x7f0a0000;
    public static int AppTheme = 0x7f0a0001;
  }

}
