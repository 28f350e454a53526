/*
 * Checks LocationHelper against its saved location, which lives in PrefsStore under loc_gps_cache
 * as a JSON entry of coordinates, fix time, fetch time and provider. The save, entry and stored
 * helpers write and read that slot directly, and request collects what requestLocation calls back,
 * so each test can tell what the helper returned apart from what it left stored. LocationHelper,
 * PrefsStore and SdkStateManager are shared singletons, so setUp points ContextHolder at the test
 * application and tearDown resets the two SdkStateManager flags the tests change.
 */
package cn.jiguang.commons.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationHelperTest {

  /**
   * Fetch times 23 and 25 hours old fall on either side of the saved entry's expiry.
   */
  private static final long HOUR = 60 * 60 * 1000L;

  private Application app;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    ContextHolder.setContext(app);
  }

  @After
  public void tearDown() {
    // These flags live in a singleton and would otherwise carry over into the next test.
    SdkStateManager.getInstance().setSdkDisabled(false);
    SdkStateManager.getInstance().setBackgroundAllowed(false);
  }

  /** Stores a location as the library does. */
  private static void save(String json) {
    PrefsStore.getInstance().putString("loc_gps_cache", json);
  }

  /** The fix time is old, so the helper's 40 s memory cache never keeps an entry across tests. */
  private static String entry(double lat, double lng, long fetch) {
    return "{\"lat\":" + lat + ",\"lng\":" + lng + ",\"time\":1000,\"fetch\":" + fetch + ",\"provider\":\"gps\"}";
  }

  private static String stored() {
    return PrefsStore.getInstance().getString("loc_gps_cache", null);
  }

  private static List<LocationInfo> request(LocationHelper helper) {
    List<LocationInfo> got = new ArrayList<>();
    // The list is read right after this call, so it holds only the callbacks made before
    // requestLocation returns.
    helper.requestLocation(true, got::add);
    return got;
  }

  @Test
  public void loadSavedLocationKeepsFreshEntriesAndDeletesExpiredOrZero() {
    LocationHelper helper = LocationHelper.getInstance();
    long now = System.currentTimeMillis();

    save(entry(31.2, 121.5, now - 23 * HOUR));
    LocationInfo info = helper.loadSavedLocation();
    assertEquals(31.2, info.lat, 0);
    assertEquals(121.5, info.lng, 0);
    assertEquals("gps", info.provider);

    // At twenty-five hours old the entry is past expiry, so nothing is returned and the stored
    // entry is removed.
    save(entry(31.2, 121.5, now - 25 * HOUR));
    assertNull(helper.loadSavedLocation());
    assertNull(stored());

    // A fresh entry at 0, 0 counts as no location and is removed as well.
    save(entry(0, 0, now));
    assertNull(helper.loadSavedLocation());
    assertNull(stored());

    save("{not json");
    assertNull(helper.loadSavedLocation());
    // Unparseable JSON yields null but stays stored exactly as written.
    assertEquals("{not json", stored());
  }

  @Test
  public void requestLocationAnswersWithSavedValueOrNull() {
    LocationHelper helper = LocationHelper.getInstance();
    List<LocationInfo> none = request(helper);
    assertEquals(1, none.size());
    assertNull(none.get(0));

    save(entry(48.1, 11.6, System.currentTimeMillis()));
    List<LocationInfo> got = request(helper);
    assertEquals(1, got.size());
    assertEquals(48.1, got.get(0).lat, 0);
    // This build collects no location: the service check fails before any cache is read.
    assertNull(helper.getLastLocation());
  }

  @Test
  public void nothingIsCalledBackWhileSdkDisabled() {
    save(entry(48.1, 11.6, System.currentTimeMillis()));
    SdkStateManager.getInstance().setSdkDisabled(true);
    // While the SDK is disabled the callback never runs, not even with null.
    assertTrue(request(LocationHelper.getInstance()).isEmpty());
  }

  @Test
  public void isLocationAllowedBranches() {
    app.getApplicationInfo().targetSdkVersion = 35;
    assertFalse(LocationHelper.isLocationAllowed());

    // At target 35 this permission alone turns the answer true; denying it again lets the next two
    // checks run without it.
    shadowOf(app).grantPermissions("com.valnonix.permission.DISABLED");
    assertTrue(LocationHelper.isLocationAllowed());
    shadowOf(app).denyPermissions("com.valnonix.permission.DISABLED");

    app.getApplicationInfo().targetSdkVersion = 28;
    assertTrue(LocationHelper.isLocationAllowed());

    app.getApplicationInfo().targetSdkVersion = 35;
    SdkStateManager.getInstance().setBackgroundAllowed(true);
    assertTrue(LocationHelper.isLocationAllowed());
  }

  @Test
  public void releaseLeavesHelperUsable() {
    LocationHelper helper = LocationHelper.getInstance();
    helper.release();
    helper.release();
    save(entry(48.1, 11.6, System.currentTimeMillis()));
    List<LocationInfo> got = request(helper);
    assertNotNull(got.get(0));
  }
}
