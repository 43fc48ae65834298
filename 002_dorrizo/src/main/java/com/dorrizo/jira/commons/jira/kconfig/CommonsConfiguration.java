package com.dorrizo.jira.commons.jira.kconfig;

import com.dorrizo.common.threading.AsyncRunner;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.plugins.commons.rest.CommonRestService;

import java.util.concurrent.TimeUnit;

/**
 * CommonsConfiguration
 */
public class CommonsConfiguration {

  /**
   * RAW_PARAMETERS_PAGE
   */
  public static final String RAW_PARAMETERS_PAGE = "raw.parameters.page";

  /** Common Runner Configuration */
  public static final String COMMON_RUNNER_THREADS = "common.runner.threads";
  /**
   * COMMON_RUNNER_CKPT
   */
  public static final String COMMON_RUNNER_CKPT = "common.runner.checkpoint.interval";
  /**
   * COMMON_RUNNER_TTL
   */
  public static final String COMMON_RUNNER_TTL = "common.runner.ttl";

  /**
   * HOUR
   */
  public static final long HOUR = TimeUnit.HOURS.toMillis(1);
  /**
   * MINUTE
   */
  public static final long MINUTE = TimeUnit.MINUTES.toMillis(1);

  /**
   * @return the time to live
   */
  public static long getTimeToLive() {
    // The value is in milliseconds. It falls back to AsyncRunner.DEFAULT_TASK_TIMEOUT when
    // StringUtils.longValue yields no number from the stored text.
    String s = PluginConfiguration.getConfigValue(CommonsConfiguration.class, COMMON_RUNNER_TTL);
    return StringUtils.longValue(s, AsyncRunner.DEFAULT_TASK_TIMEOUT);
  }

  /**
   * Sets the time to live
   * 
   * @param millis
   */
  public static void setTimeToLive(long millis) {
    // The value is stored as decimal text, e.g. one hour (HOUR) is stored as "3600000".
    PluginConfiguration.setConfigValue(CommonsConfiguration.class, COMMON_RUNNER_TTL, String.valueOf(millis));
  }

  /**
   * @return the running threads
   */
  public static int getRunThreads() {
    String s = PluginConfiguration.getConfigValue(CommonsConfiguration.class, COMMON_RUNNER_THREADS);
    // The default is 3 threads when no usable number is stored.
    return StringUtils.intValue(s, AsyncRunner.DEFAULT_NO_THRS);
  }

  /**
   * Sets the run threads
   * 
   * @param noThreads
   */
  public static void setRunThreads(int noThreads) {
    PluginConfiguration.setConfigValue(CommonsConfiguration.class, COMMON_RUNNER_THREADS, String.valueOf(noThreads));
  }

  /**
   * @return the checkpoint interval
   */
  public static long getCkptInterval() {
    String s = PluginConfiguration.getConfigValue(CommonsConfiguration.class, COMMON_RUNNER_CKPT);
    // It falls back to AsyncRunner.DEFAULT_CKPT_INTERVAL in the same way as the time to live.
    return StringUtils.longValue(s, AsyncRunner.DEFAULT_CKPT_INTERVAL);
  }

  /**
   * Sets the checkpoint interval
   * 
   * @param ckptInterval
   */
  public static void setCkptInterval(long ckptInterval) {
    PluginConfiguration.setConfigValue(CommonsConfiguration.class, COMMON_RUNNER_CKPT, String.valueOf(ckptInterval));
  }

  /**
   * @return whether the raw parameters page is shown
   */
  public static boolean showRawParameters() {
    // Boolean.valueOf is true only for "true" in any case. A missing value or any other text gives
    // false, so the page is hidden by default.
    return Boolean.valueOf(PluginConfiguration.getConfigValue(CommonsConfiguration.class, RAW_PARAMETERS_PAGE));
  }

  /**
   * setShowRawParameters
   * 
   * @param showRaw
   */
  public static void setShowRawParameters(boolean showRaw) {
    PluginConfiguration.setConfigValue(CommonsConfiguration.class, RAW_PARAMETERS_PAGE, String.valueOf(showRaw));
  }
  
  /**
   * @return the users that may access the Rest services
   */
  public static String getRestUsers() {
    // This is stored under CommonRestService.class, not this class, with the key
    // "rest.users.allowed"; the getter and setter must keep the same class and key.
    return PluginConfiguration.getConfigValue(CommonRestService.class, "rest.users.allowed");
  }
  
  /**
   * @param users the users that may access the Rest
   */
  public static void setRestUsers(String users) {
    PluginConfiguration.setConfigValue(CommonRestService.class, "rest.users.allowed", users);
  }
}
