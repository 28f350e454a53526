package cn.jiguang.commons.location;

/**
 * The SDK's switches: disabled stops all location work, background allowed lets location run
 * without the background permission check.
 */
public final class SdkStateManager {

  private static final SdkStateManager INSTANCE = new SdkStateManager();

  private volatile boolean sdkDisabled;
  private volatile boolean backgroundAllowed;

  private SdkStateManager() {
  }

  public static SdkStateManager getInstance() {
    return INSTANCE;
  }

  public boolean isSdkDisabled() {
    return sdkDisabled;
  }

  public void setSdkDisabled(boolean disabled) {
    this.sdkDisabled = disabled;
  }

  public boolean isBackgroundAllowed() {
    return backgroundAllowed;
  }

  public void setBackgroundAllowed(boolean allowed) {
    this.backgroundAllowed = allowed;
  }
}
