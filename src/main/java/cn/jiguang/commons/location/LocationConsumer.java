package cn.jiguang.commons.location;

/**
 * The callback a caller hands to LocationHelper.requestLocation().
 */
public interface LocationConsumer extends LocationCallback {
}
