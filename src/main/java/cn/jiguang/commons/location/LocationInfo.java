package cn.jiguang.commons.location;

/**
 * One location as the library caches, stores and hands it out.
 */
public final class LocationInfo {
  public double lat;
  public double lng;
  public double accuracy;
  public double altitude;
  public double bearing;
  public double speed;
  /**
   * Fix time of the location, in ms.
   */
  public long time;
  /**
   * When the library fetched it, in ms.
   */
  public long fetchTime;
  public String provider;
  public boolean mock;
}
