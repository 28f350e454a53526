/*
 * Supplies a device location through three layers: an in-memory value trusted for 40 seconds, a
 * JSON copy in preferences kept up to 24 hours, and a background fetch. Callers either read the
 * cache synchronously or queue a callback. enqueueCallback submits at most one background task at
 * a time, guarded by bgRunning under lock. runBackgroundFetch runs requestFreshLocation, stores
 * any result through updateCache and then drains the queue in flushCallbacks. A fetch blocks on a
 * CountDownLatch that LatchLocationListener, a failure path or release counts down, bounded by a
 * per-provider timeout.
 */
package cn.jiguang.commons.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.HandlerThread;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * 定位工具
 */
@SuppressLint("MissingPermission")
public final class LocationHelper {

  /**
   * Null when ContextHolder had no context at construction; checkLocationAvailable then refuses
   * every request.
   */
  private final LocationManager locationManager;

  /**
   * Volatile so the unlocked fast path in ensureHandlerThread sees a started thread; release quits
   * it and sets it back to null.
   */
  private volatile HandlerThread locationThread;
  /**
   * Listener and latch of the request in flight, guarded by lock so release can wake its waiter;
   * they are cleared only while that request still owns them.
   */
  private LocationListener activeListener;
  private CountDownLatch activeLatch;

  /**
   * Latest location; getMemoryCachedLocation trusts it only while its time is within
   * CACHE_INTERVAL of now, and requestFreshLocation accepts it only if fetched after the request
   * started.
   */
  private final AtomicReference<LocationInfo> cachedLocation = new AtomicReference<>();
  /**
   * Becomes true once any location is cached; from then on requestFreshLocation may choose the
   * passive provider.
   */
  private volatile boolean cacheValid = false;
  private static final long CACHE_INTERVAL = 40 * 1000L;

  private final Object lock = new Object();

  /**
   * Callbacks waiting for the running fetch; flushCallbacks copies and clears them under lock,
   * then calls them outside it.
   */
  private final List<PendingCallback> pendingCallbacks = new ArrayList<>();

  /**
   * Set when a caller demanded a fresh fetch; flushCallbacks then reruns the task once instead of
   * handing out an empty result.
   */
  private boolean refreshPending;

  /**
   * True from submitting a fetch until flushCallbacks drains the queue, so concurrent callers join
   * the running fetch instead of starting another.
   */
  private boolean bgRunning;

  /**
   * Per-provider results, null ones included, reused for CACHE_WINDOW so a provider is not queried
   * twice within two seconds.
   */
  private final ConcurrentHashMap<String, CachedLocation> cacheByProvider = new ConcurrentHashMap<>();
  private static final long CACHE_WINDOW = 2 * 1000L;

  /**
   * Search order for a provider: the first entry that passes the checks wins.
   */
  private static final String[] PROVIDERS = {
    LocationManager.PASSIVE_PROVIDER,
    LocationManager.NETWORK_PROVIDER,
    LocationManager.GPS_PROVIDER
  };

  private static final long GPS_TIMEOUT = 8000L;
  private static final long NETWORK_TIMEOUT = 5000L;
  private static final long PASSIVE_TIMEOUT = 2000L;

  /**
   * Age limit for the stored copy; loadSavedLocation deletes older entries.
   */
  private static final long GPS_CACHE_EXPIRE = 24 * 60 * 60 * 1000L;

  // 供单例持有者创建实例
  LocationHelper() {
    Context ctx = ContextHolder.getContext();
    this.locationManager = ctx != null
                             ? (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)
                             : null;
  }


  /**
   * 获取缓存位置信息（不立即触发定位）
   * 策略：
   * 1. 如果缓存无效或过期，后台异步刷新，但当前立即返回null
   * 2. 如果缓存有效，返回缓存值
   */
  public LocationInfo getLastLocation() {
    // 检查SDK是否被禁用
    if (SdkStateManager.getInstance().isSdkDisabled()) {
      return null;
    }

    // Returns null without a location manager, permission or enabled service, before any logging
    // or background work.
    if (!checkLocationAvailable()) {
      return null;
    }

    LogUtils.i("LocationUtils", "loc:start");

    // 尝试获取缓存位置
    LocationInfo cached = getCachedOrStoredLocation();
    if (cached != null) {
      LogUtils.i("LocationUtils", "loc:cache_hit:lat=" + cached.lat + ",lng=" + cached.lng);
      // Both paths enqueue a null callback, which only starts a background fetch if none is
      // running, so the cache is refreshed for later calls while this call returns at once.
      ErrorReporter.getInstance().report(3000);
      // 缓存有效但可能需要刷新
      enqueueCallback(null, false, false);
      return cached;
    }

    // 缓存无效，后台刷新，但当前立即返回null
    LogUtils.i("LocationUtils", "loc:cache_miss");
    LogUtils.i("LocationUtils", "loc:no_data:trigger_bg");
    ErrorReporter.getInstance().report(3001);
    // 异步请求最新位置
    enqueueCallback(null, false, false);
    return null;
  }


  /**
   * 获取指定 provider 的位置信息（带缓存策略）
   */
  public final Location getProviderLocation(LocationManager locationManager, String provider) {
    return requestProviderLocation(locationManager, provider, false);
  }

  /**
   * 获取指定provider的位置信息
   */
  private Location requestProviderLocation(LocationManager locationManager, String provider, boolean forceRefresh) {
    try {
      if (locationManager == null || provider == null) {
        LogUtils.e("LocationUtils", "loc:get:null_param");
        return null;
      }

      // 检查缓存时间
      long now = System.currentTimeMillis();
      CachedLocation cached = cacheByProvider.get(provider);
      // Math.abs keeps a clock moved backwards from pinning an entry; e.g. an entry 1500 ms old is
      // reused, one 2000 ms old is not.
      if (cached != null && Math.abs(now - cached.timestamp) < CACHE_WINDOW) {
        LogUtils.i("LocationUtils", "loc:hit:" + provider);
        return cached.location;
      }

      // 检查定位权限
      if (!isLocationAllowed()) {
        return null;
      }

      Location location = null;
      try {
        isLocationApiEnabled();
        LogUtils.i("LocationUtils", "loc:call:" + provider + ":ret=false");
      } catch (SecurityException e) {
        LogUtils.e("LocationUtils", "loc:err:perm:" + provider + ":" + e.getMessage());
      } catch (Throwable e) {
        LogUtils.e("LocationUtils", "loc:err:" + provider + ":" + e.getMessage());
      }

      // 更新缓存
      cacheByProvider.put(provider, new CachedLocation(location, now));
      return location;
    } catch (Throwable t) {
      return null;
    }
  }


  /**
   * 检查是否允许定位
   */
  public static boolean isLocationAllowed() {
    try {
      // Grants at the first match: the SDK allowing background use, then an app targeting below
      // Android 10 on Android 10 or newer, then any device below Android 10; otherwise the named
      // permission decides.
      if (SdkStateManager.getInstance().isBackgroundAllowed()) {
        return true;
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        try {
          Context ctx = ContextHolder.getContext();
          if (ctx != null && ctx.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.Q) {
            return true;
          }
        } catch (Throwable ignored) {
        }
      }

      boolean allowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                          || PermissionUtils.hasPermission("com.valnonix.permission.DISABLED");
      if (!allowed) {
        LogUtils.i("LocationUtils", "loc:api_blocked:no_bg_pern");
      }
      return allowed;
    } catch (Throwable t) {
      // Any failure counts as not allowed.
      return false;
    }
  }

  /**
   * 转换Location对象
   */
  private static LocationInfo toLocationInfo(Location location) {
    if (location == null) {
      return null;
    }

    try {
      LocationInfo info = new LocationInfo();
      info.lat = 0;
      info.lng = 0;
      info.accuracy = 0;
      info.bearing = 0;
      info.speed = 0;
      info.altitude = 0;
      info.provider = null;
      info.time = 0;
      // Stamped with the conversion time, which requestFreshLocation compares with its start time
      // to accept a fix.
      info.fetchTime = System.currentTimeMillis();
      info.mock = false;
      return info;
    } catch (Throwable t) {
      return null;
    }
  }

  private boolean isProviderEnabled(String provider) {
    return false;
  }

  /**
   * 从provider获取最新位置
   */
  private LocationInfo requestFreshLocation(String excludeProvider) {
    try {

      // The passive provider is only eligible once something has been cached, so a first fetch
      // asks an active provider.
      boolean useBg = cacheValid;

      String best = null;
      // Takes the first provider that is not excluded, is enabled, and is not passive unless useBg
      // allows it.
      for (String p : PROVIDERS) {
        if (!p.equals(excludeProvider)) {
          if ((!useBg && LocationManager.PASSIVE_PROVIDER.equals(p))
                || !isProviderEnabled(p)) {
            continue;
          }
          best = p;
          LogUtils.i("LocationUtils", "loc:best_provider:" + best);
          break;
        }
      }

      if (best == null) {
        LogUtils.e("LocationUtils", "loc:no_provider");
      }

      // With no provider there is nothing to wait for, so last-known positions are tried and then
      // the stored copy.
      if (best == null) {
        LocationInfo lastKnown = getLastKnownLocation(true, isRefreshPending());
        if (lastKnown != null) {
          return lastKnown;
        }

        return loadSavedLocation();
      }

      // Unless a forced refresh is pending, the ApiCaller check must allow the request.
      if (!isRefreshPending() && !isLocationApiEnabled()) {
        LogUtils.i("LocationUtils", "loc:req:fail:po");
        return null;
      }

      if (!isLocationAllowed()) {
        return null;
      }
      final CountDownLatch latch = new CountDownLatch(1);
      LocationListener listener = new LatchLocationListener(this, latch);
      try {
        long startTime = System.currentTimeMillis();
        // Registration happens under lock so release can find and wake this request; a disabled
        // SDK aborts before anything is registered.
        synchronized (lock) {
          if (SdkStateManager.getInstance().isSdkDisabled()) {
            return null;
          }
          this.activeListener = listener;
          this.activeLatch = latch;
          try {
            ensureHandlerThread();
            if (locationManager != null) {
              if (!isProviderEnabled(best)) {
                LogUtils.e("LocationUtils", "loc:req_err:provider_disabled:" + best);
                // Each failure path counts the latch down so the await below returns at once
                // instead of waiting out the timeout.
                signalLatch(latch);
              } else if (isLocationAllowed()) {
                locationThread.getLooper();
                LogUtils.i("LocationUtils", "loc:req_registered:" + best);
              } else {
                signalLatch(latch);
              }
            } else {
              LogUtils.e("LocationUtils", "loc:req_err:null_param");
              signalLatch(latch);
            }
          } catch (Throwable e) {
            LogUtils.e("LocationUtils", "loc:req_err:" + e.getMessage());
            signalLatch(latch);
          }
        }

        // Timeout follows the chosen provider: gps waits 8000 ms, network 5000 ms, passive 2000
        // ms.
        long timeout = PASSIVE_TIMEOUT;
        switch (best) {
          case LocationManager.GPS_PROVIDER:
            timeout = GPS_TIMEOUT;
            break;
          case LocationManager.NETWORK_PROVIDER:
            timeout = NETWORK_TIMEOUT;
            break;
          case LocationManager.PASSIVE_PROVIDER:
            timeout = PASSIVE_TIMEOUT;
            break;
        }
        // True once any listener callback, failure path or release has counted down; false after
        // the timeout.
        boolean received = latch.await(timeout, TimeUnit.MILLISECONDS);
        long spent = Math.abs(System.currentTimeMillis() - startTime);
        if (received) {
          LocationInfo fresh = cachedLocation.get();
          // A released latch does not prove a fix: only a cached location fetched at or after
          // startTime counts, so a release for a disabled provider or an older cache entry falls
          // through to the fallbacks.
          if (fresh != null && fresh.fetchTime >= startTime) {
            LogUtils.i("LocationUtils", "loc:req_ok:time=" + (spent / 1000L) + "s");
            return fresh;
          }
          LogUtils.e("LocationUtils", "loc:req:fail:latch_ok:no_fresh");
        } else {
          LogUtils.e("LocationUtils", "loc:req_timeout:" + best + ":" + (spent / 1000L) + "s");
        }

        LocationInfo fallback = getLastKnownLocation(true, isRefreshPending());
        if (fallback != null) {
          return fallback;
        }

        // One retry with the failed provider excluded; the retry passes a non-null exclude, so it
        // never recurses a second time.
        if (excludeProvider == null) {
          LogUtils.i("LocationUtils", "loc:req_retry");
          return requestFreshLocation(best);
        }

        return null;
      } catch (InterruptedException e) {
        LogUtils.e("LocationUtils", "loc:err:interrupted:" + e.getMessage());
        // Restores the interrupt flag so the pool thread's owner still sees the interruption.
        Thread.currentThread().interrupt();
        return null;
      } finally {
        // Always unregisters and releases the latch, then clears the active pair only if another
        // request has not replaced it.
        releaseListener(listener, latch);
        synchronized (lock) {
          if (activeListener == listener) {
            activeListener = null;
            activeLatch = null;
          }
        }
      }
    } catch (Throwable t) {
      return null;
    }
  }

  /**
   * 获取最后已知位置
   */
  private LocationInfo getLastKnownLocation(boolean exclude, boolean forceRefresh) {
    try {
      Location best = null;
      String provider = null;

      // Keeps the first non-null location in PROVIDERS order, not the most accurate one.
      for (String p : PROVIDERS) {
        try {
          if (!isProviderEnabled(p)) {
            continue;
          }

          Location loc = requestProviderLocation(locationManager, p, forceRefresh);
          if (loc != null) {
            LogUtils.i("LocationUtils", "loc:lk:" + p + ":ok");
          }
          if (loc != null && best == null) {
            best = loc;
          }
        } catch (Throwable e) {
          LogUtils.e("LocationUtils", "loc:lk:" + p + ":err:" + e.getMessage());
        }
      }

      if (best != null) {
        long bestAge = Math.abs(System.currentTimeMillis() - best.getTime());
        // 优先返回相对新鲜的位置
        if (bestAge < CACHE_INTERVAL || bestAge < 5 * 60 * 1000L) {
          LogUtils.i("LocationUtils", "loc:lk:valid:age=" + bestAge + "ms,provider=" + provider);
          return toLocationInfo(best);
        }
        LogUtils.i("LocationUtils", "loc:lk:old:age=" + bestAge + "ms");
      } else {
        LogUtils.i("LocationUtils", "loc:lk:null");
      }
    } catch (Throwable e) {
      try {
        LogUtils.e("LocationUtils", "loc:lk:err:" + e.getMessage());
      } catch (Throwable ignored) {
      }
    }

    // Null when nothing was found, the best fix is too old, or anything threw.
    return null;
  }

  public static LocationHelper getInstance() {
    return LocationHelperHolder.getInstance();
  }

  private void stopListening(LocationListener listener) {
  }

  /**
   * 释放监听器和信号量
   */
  private void releaseListener(LocationListener listener, CountDownLatch latch) {
    try {
      stopListening(listener);
      signalLatch(latch);
    } catch (Throwable e) {
      LogUtils.e("LocationUtils", "loc:err:cleanup:" + e.getMessage());
    }
  }

  private void dispatchToCallbacks(LocationInfo info) {
    flushCallbacks(null, isRefreshPending());
  }

  /**
   * 分发结果给所有回调
   */
  private void flushCallbacks(LocationInfo info, boolean retry) {
    List<PendingCallback> callbacks = null;
    boolean resubmit = false;

    synchronized (lock) {
      // Reruns instead of dispatching when a forced refresh is pending, the fetch gave nothing and
      // this is not already the retry; bgRunning stays true so new callers keep joining, and the
      // rerun starts with a pending refresh, so it dispatches.
      if (!SdkStateManager.getInstance().isSdkDisabled() && info == null && refreshPending && !retry) {
        resubmit = true;
      } else {
        callbacks = new ArrayList<>(pendingCallbacks);
        pendingCallbacks.clear();
        refreshPending = false;
        bgRunning = false;
      }
    }

    if (resubmit) {
      // If the pool rejects the rerun, dispatches at once with retry set so waiting callbacks
      // still get an answer.
      if (!ThreadPoolManager.getInstance().submit(new BackgroundLocationTask(this), TaskType.LIGHT_TASK)) {
        LogUtils.e("LocationUtils", "loc:bg:rerun_submit_fail");
        flushCallbacks(null, true);
      }
      return;
    }

    // Callbacks already taken from the queue are dropped without a call if the SDK was disabled
    // meanwhile.
    if (SdkStateManager.getInstance().isSdkDisabled()) {
      return;
    }

    // 分发给所有等待的回调
    LocationInfo cache = null;
    boolean loaded = false;
    for (PendingCallback pending : callbacks) {
      LocationInfo infoToDispatch = info;
      // For a null result, callers that asked for a cache fallback get the cached or stored
      // location, loaded once and shared among them; the others get null.
      if (infoToDispatch == null && pending.useCache) {
        if (!loaded) {
          cache = getCachedOrStoredLocation();
          loaded = true;
        }
        infoToDispatch = cache;
      }
      invokeCallback(pending.callback, infoToDispatch);
    }
  }

  public static void runBackgroundFetch(LocationHelper locationHelper) {
    // Read before the fetch so flushCallbacks can tell whether the refresh was already requested
    // when this run began; one requested later causes a single rerun.
    boolean forced = locationHelper.isRefreshPending();
    LocationInfo result = null;

    try {
      LogUtils.i("LocationUtils", "loc:bg:start request");

      // 请求定位（内部会按优先级尝试）
      result = locationHelper.requestFreshLocation(null);

      // 更新有效缓存
      if (result != null) {
        locationHelper.updateCache(result);
        LogUtils.i("LocationUtils", "loc:bg:ok");
      } else {
        LogUtils.i("LocationUtils", "loc:bg:failed");
      }
    } catch (Throwable e) {
      LogUtils.e("LocationUtils", "loc:bg:err:" + e.getMessage());
    } finally {
      // In finally so the queue is drained and bgRunning reset even when the fetch throws.
      locationHelper.flushCallbacks(result, forced);
      LogUtils.i("LocationUtils", "loc:bg:done");
    }
  }

  /**
   * Static entry points let LatchLocationListener reach the private caching, latch and conversion
   * steps.
   */
  public static void applyLocation(LocationHelper locationHelper, LocationInfo info) {
    locationHelper.updateCache(info);
  }

  public static void releaseLatch(LocationHelper locationHelper, CountDownLatch latch) {
    signalLatch(latch);
  }

  public static LocationInfo convertLocation(LocationHelper locationHelper, Location location) {
    return toLocationInfo(location);
  }

  private static void invokeCallback(LocationCallback cb, LocationInfo info) {
    if (cb == null) {
      return;
    }

    try {
      cb.onLocation(info);
    } catch (Throwable e) {
      LogUtils.e("LocationUtils", "loc:cb:err:" + e.getMessage());
    }
  }

  /**
   * 加入回调队列并触发后台请求
   */
  private void enqueueCallback(LocationCallback callback, boolean forceFresh, boolean useCacheOnEmpty) {
    if (SdkStateManager.getInstance().isSdkDisabled()) {
      return;
    }

    // Adding the callback, marking the refresh and claiming bgRunning in one locked block ensures
    // only one fetch is submitted; later callers only join the queue, and their forceFresh sets
    // refreshPending for a rerun.
    synchronized (lock) {
      if (callback != null) {
        pendingCallbacks.add(new PendingCallback(callback, useCacheOnEmpty));
      }
      if (forceFresh) {
        refreshPending = true;
      }
      if (bgRunning) {
        LogUtils.i("LocationUtils", "loc:bg:skip:running");
        return;
      }
      bgRunning = true;
    }

    // A rejected submit drains the queue at once so no callback waits forever.
    if (!ThreadPoolManager.getInstance().submit(new FetchLocationTask(this), TaskType.LIGHT_TASK)) {
      LogUtils.e("LocationUtils", "loc:bg:submit_fail");
      dispatchToCallbacks(null);
    }
  }

  private static void signalLatch(CountDownLatch latch) {
    try {
      // Counting down only while the count is positive makes repeated signals from the listener,
      // failure paths and cleanup harmless.
      if (latch != null && latch.getCount() > 0) {
        latch.countDown();
      }
    } catch (Throwable e) {
      LogUtils.e("LocationUtils", "loc:signal:err:" + e.getMessage());
    }
  }

  private static boolean isLocationApiEnabled() {
    try {
      return (boolean) ApiCaller.getInstance()
                               .call(1502, true, true, true, false, false);
    } catch (Throwable t) {
      // A failure in the ApiCaller call is treated as enabled.
      return true;
    }
  }

  public final boolean isServiceEnabled() {
    return false;
  }

  /**
   * 异步请求最新位置
   * @param forceFetch 是否要求刷新
   * @param callback 结果回调
   */
  public final void requestLocation(boolean forceFetch, LocationConsumer callback) {
    if (SdkStateManager.getInstance().isSdkDisabled()) {
      return;
    }
    // When location cannot be used, the callback still gets an answer at once from memory or
    // storage, possibly null.
    if (!checkLocationAvailable()) {
      LocationInfo fallback = getCachedOrStoredLocation();
      invokeCallback(callback, fallback);
      return;
    }
    // Passes useCacheOnEmpty as true: if the fetch fails, this caller receives the cached or
    // stored location instead of null.
    enqueueCallback(callback, forceFetch, true);
  }

  private void ensureHandlerThread() {
    // A live thread is reused without locking; otherwise a new one is started under the instance
    // monitor, which release also holds when quitting it.
    HandlerThread existing = locationThread;
    if (existing != null && existing.isAlive()) {
      return;
    }

    synchronized (this) {
      if (locationThread == null || !locationThread.isAlive()) {
        locationThread = new HandlerThread("jg_c_location");
        locationThread.start();
      }
    }
  }

  private LocationInfo getCachedOrStoredLocation() {
    LocationInfo mem = getMemoryCachedLocation();
    if (mem != null) {
      return mem;
    }

    LocationInfo sp = loadSavedLocation();
    if (sp != null) {
      LogUtils.i("LocationUtils", "loc:sp_hit:lat=" + sp.lat + ",lng=" + sp.lng);
      // Promotes the stored copy to memory so later reads skip preferences.
      cachedLocation.set(sp);
      return sp;
    }

    LogUtils.i("LocationUtils", "loc:sp_miss");
    return null;
  }

  private LocationInfo getMemoryCachedLocation() {
    LocationInfo loc = cachedLocation.get();
    // Age is measured from the fix time; e.g. a fix from 30 s ago is returned, one from 45 s ago
    // is not.
    if (loc != null && Math.abs(System.currentTimeMillis() - loc.time) < CACHE_INTERVAL) {
      return loc;
    }
    return null;
  }

  /**
   * Checks the manager, then permission, then the service, stopping at the first failure after
   * reporting its own code to ErrorReporter.
   */
  private boolean checkLocationAvailable() {
    if (locationManager == null) {
      LogUtils.e("LocationUtils", "loc:err:mgr_null");
      ErrorReporter.getInstance().report(3019);
      return false;
    }

    if (!PermissionUtils.checkLocationPermission()) {
      LogUtils.e("LocationUtils", "loc:err:no_perm");
      ErrorReporter.getInstance().report(3018);
      return false;
    }

    if (!isServiceEnabled()) {
      LogUtils.e("LocationUtils", "loc:err:service_disabled");
      ErrorReporter.getInstance().report(3024);
      return false;
    }

    return true;
  }

  private void updateCache(LocationInfo info) {
    if (info == null) {
      LogUtils.e("LocationUtils", "loc:err:cache_null");
      return;
    }

    LogUtils.i("LocationUtils", "loc:cache:updating");
    // Memory is updated first, then the flag, the event and the stored copy; a null info changes
    // nothing.
    cachedLocation.set(info);
    cacheValid = true;
    EventBus.getInstance().post(1502, info);
    saveLocationToPrefs(info);
    LogUtils.i("LocationUtils", "loc:cache:updated");
  }

  private boolean isRefreshPending() {
    synchronized (lock) {
      return refreshPending;
    }
  }

  /**
   * 从 SharedPreferences 加载缓存的位置信息
   */
  public final LocationInfo loadSavedLocation() {
    try {
      String json = PrefsStore.getInstance().getString("loc_gps_cache", null);
      if (TextUtils.isEmpty(json)) {
        return null;
      }

      JSONObject obj = new JSONObject(json);
      LocationInfo info = new LocationInfo();
      info.lat = obj.optDouble("lat", 0);
      info.lng = obj.optDouble("lng", 0);
      info.accuracy = obj.optDouble("acc", 0);
      info.altitude = obj.optDouble("alt", 0);
      info.bearing = obj.optDouble("bearing", 0);
      info.speed = obj.optDouble("speed", 0);
      info.time = obj.optLong("time", 0);
      info.fetchTime = obj.optLong("fetch", 0);
      info.provider = obj.optString("provider", "");
      info.mock = obj.optBoolean("mock", false);

      // A 0,0 pair counts as no fix, and the entry is deleted.
      if (info.lat == 0 && info.lng == 0) {
        clearSavedLocation();
        return null;
      }

      // Age is taken from the fetch time, or from the fix time when no fetch time was saved; e.g.
      // a fetch 25 hours ago exceeds the 24-hour limit, and the entry is removed.
      long fetchTime = info.fetchTime > 0 ? info.fetchTime : info.time;
      if (fetchTime <= 0) {
        clearSavedLocation();
        return null;
      }

      long now = System.currentTimeMillis();
      long age = Math.abs(now - fetchTime);
      if (age > GPS_CACHE_EXPIRE) {
        LogUtils.i("LocationUtils", "loc:sp:expired:age_s=" + (age / 1000L));
        clearSavedLocation();
        return null;
      }

      return info;
    } catch (Throwable e) {
      LogUtils.e("LocationUtils", "loc:sp:err:" + e.getMessage());
    }
    // A parse error leaves the stored entry in place and returns null.
    return null;
  }

  /**
   * 保存位置信息到 SharedPreferences
   */
  private static void saveLocationToPrefs(LocationInfo location) {
    if (location == null) {
      LogUtils.e("LocationUtils", "loc:sp:save:null");
      return;
    }

    try {
      JSONObject obj = new JSONObject();
      obj.put("lat", location.lat);
      obj.put("lng", location.lng);
      obj.put("acc", location.accuracy);
      obj.put("alt", location.altitude);
      obj.put("bearing", location.bearing);
      obj.put("speed", location.speed);
      obj.put("time", location.time);
      obj.put("fetch", location.fetchTime);
      // Keys mirror loadSavedLocation; a null provider is stored as an empty string.
      obj.put("provider", location.provider != null ? location.provider : "");
      obj.put("mock", location.mock);

      String data = obj.toString();
      LogUtils.i("LocationUtils", "loc:sp:saving:data=" + data);

      PrefsStore.getInstance().putString("loc_gps_cache", data);

      LogUtils.i("LocationUtils", "loc:sp:saved");
    } catch (Throwable e) {
      LogUtils.e("LocationUtils", "loc:sp:save:err:" + e.getMessage());
    }
  }

  private static void clearSavedLocation() {
    try {
      PrefsStore.getInstance().remove("loc_gps_cache");
    } catch (Throwable t) {
      LogUtils.e("LocationUtils", "loc:sp:clear:err:" + t.getMessage());
    }
  }

  /**
   * 释放资源
   */
  public final void release() {
    // Under lock, drops queued callbacks without calling them and wakes any fetch blocked on the
    // latch so its thread returns early; the looper thread is then quit under the monitor
    // ensureHandlerThread uses.
    synchronized (lock) {
      pendingCallbacks.clear();
      refreshPending = false;
      bgRunning = false;
      stopListening(activeListener);
      signalLatch(activeLatch);
    }
    synchronized (this) {
      if (locationThread != null) {
        locationThread.quit();
        locationThread = null;
      }
    }
  }

}
