package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One entry of the emoticon table (store "allemo"): type 0 has a key and a name only; types 1 and
 * 2 carry an image, 3 a sound and 4 an animation, each with its path and bytes.
 */
public final class Emoticon {
  /**
   * Fields a type does not use stay at their default, null.
   */
  public int type;
  public String key;
  public String name;
  public String path;
  public Image image;
  public byte[] data;
  public Object media;
  public byte[] frames;
}
