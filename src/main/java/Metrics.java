/**
 * Centralized layout metrics for screen positioning and sizing calculations.
 */
public class Metrics {

  /**
   * Mutable, but the final fields below copy it once at class initialization, so later changes to
   * baseWidth or baseHeight do not move them.
   */
  public static int baseWidth = 176;
  public static int baseHeight = 204;
  /**
   * With the defaults the call icon centre is 88, 102.
   */
  public static final int callIconX = baseWidth / 2;
  public static final int callIconY = baseHeight / 2;

  public static final int centerX = callIconX;
  public static final int pauseTextY = callIconY;

  public static int splashTextY = 138;
  public static int mainMenuY = 98;

  public static int mainMenuHintY = 172;
  public static int avatarTitleY = 36;
  public static int avatarOptionsY = 124;
  public static int avatarX = 88;
  public static int avatarY = 104;
  public static int moneyY = 148;

  /**
   * 176 - 10 gives 166.
   */
  public static final int phoneIconX = baseWidth - 10;
  /**
   * Integer division runs before multiplication: 176 / 4 = 44, then times 3 gives 132.
   */
  public static final int rightSoftKeyX = baseWidth / 4 * 3;

  public static int needBarX = 25;
  public static int needBarY = 7;
  public static int needBarSpacing = 55;
  public static int skillBarX = 21;
  public static int skillBarY = 26;
  public static int skillBarSpacing = 35;
  public static int badgeOffsetX = 2;
  public static int badgeOffsetY = 2;
  public static int meterOffsetX = 0;
  public static int meterOffsetY = -60;
  /**
   * Holds a single byte.
   */
  public static byte[] options = new byte[1];

  public static int messageIconX = 144;
  public static int messageIconY = 116;
  public static int portraitX = 32;
  public static int nameX = 10;
  public static int friendIconX = 144;
  public static int nameWidth = -10;
  public static int infoY = 8;
  public static int portraitY = 172;
  public static int relationIconOffsetX = -16;
  public static int relationIconY = 32;

  /**
   * These sit 32 either side of centerX, at 56 and 120 with the defaults.
   */
  public static final int eventPortraitX = centerX - 32;
  public static final int eventFriendIconX = centerX + 32;

}
