package game.chinaxq;

/**
 * Geometry of the 9x10 grid inside the board image back.png: the offset of intersection (0,0)
 * from the image's top left corner and the spacing between neighbouring intersections. Set when
 * the board image is loaded.
 */
public final class BoardLayout {

  public static int originX,originY;
  public static int cellWidth,cellHeight;

}
