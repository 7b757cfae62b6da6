/**
 * Centralized layout metrics for screen positioning and sizing calculations.
 */
public class Metrics {

  public static int baseWidth = 176;
  public static int baseHeight = 204;
  public static final int halfWidth = baseWidth / 2;
  public static final int halfHeight = baseHeight / 2;

  public static final int centerX = halfWidth;
  public static final int centerY = halfHeight;

  public static int marginLeft = 138;
  public static int marginTop = 98;

  public static int gapSize = 172;
  public static int padding = 36;
  public static int borderSize = 124;
  public static int cornerRadius = 88;
  public static int thickness = 104;
  public static int spacing = 148;

  public static final int insetWidth = baseWidth - 10;
  public static final int threeQuarterWidth = baseWidth / 4 * 3;

  public static int stepSize = 25;
  public static int itemCount = 7;
  public static int maxExtent = 55;
  public static int frameDelay = 21;
  public static int slopeFactor = 26;
  public static int lineOffset = 35;
  public static int modeA = 2;
  public static int modeB = 2;
  public static int defaultValue = 0;
  public static int minOffset = -60;
  public static byte[] scratchBuffer = new byte[1];

  public static int windowSize = 144;
  public static int panelHeight = 116;
  public static int iconSize = 32;
  public static int tickRate = 10;
  public static int labelWidth = 144;
  public static int negativeOffset = -10;
  public static int lineWidth = 8;
  public static int trackLength = 172;
  public static int bias = -16;
  public static int pixelGap = 32;

  public static final int leftEdge = centerX - 32;
  public static final int rightEdge = centerX + 32;

}
