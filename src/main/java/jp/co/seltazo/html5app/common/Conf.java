/*
 * Holds app-wide settings as static fields that other classes read and assign directly. The values
 * given here are only starting defaults. SystemController.initApplican overwrites the push, URL,
 * key, update, splash and feature-flag fields from string resources at startup, and it assigns
 * each field its own fallback first. As a result, a field such as POPINFO ends up false rather
 * than true when its resource is missing.
 */
package jp.co.seltazo.html5app.common;

import org.json.JSONArray;

/**
 * アプリケーション設定格納用
 */
public class Conf {
  public static boolean REMOTE_PUSH = false;
  /**
   * An empty value makes SystemController.sendDeviceToken return without doing anything.
   */
  public static String GCM_SENDER_ID = "";
  public static final String DEBUG_GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
  public static final String DEBUG_DEFAULT_URL = "http://debug-host.example/";

  /**
   * ZIP_URL, REG_URL and APP_KEY are filled from resources; REG_URL is the base of the
   * device-token registration request.
   */
  public static String ZIP_URL = "";
  public static String LOCAL_VERSION = "1";
  public static String REG_URL = "";
  public static String APP_KEY = "";
  public static String APP_MODE = "demo";
  public static boolean AUTO_UPDATE = true;
  public static int LOADING_SPLASH_WAIT = 1000;
  public static final boolean IS_DEBUG_APP = false;
  public static boolean IS_PULL_TO_REFRESH = true;
  public static boolean IS_HIDE_SYSTEM_UI_NAVIGATION_BAR = false;
  public static boolean IS_SYSTEM_UI_KEEP_IMMERSIVE = false;
  public static boolean IS_ORIENTATION_PORTRAIT = true;
  public static boolean IS_ORIENTATION_LANDSCAPE = false;
  public static boolean IS_NAVI_BAR = true;
  public static boolean STATUS_BAR_OVERLAY = false;
  public static boolean IS_KEEP_SCREEN_ON = false;
  public static boolean LOAD_LOCAL = false;
  public static boolean IS_FULL_SCREEN = false;
  public static boolean isHardwareBack = true;
  public static boolean IS_WEBVIEW_BACK = true;
  public static boolean IS_RESUME_RELOAD = false;

  public static String UA_ADD_PARAM = " APP_CLINET/WEBVIEW/APPLICAN";

  public static String WEBVIEW_USER_AGENT = null;
  public static String WEBVIEW_USER_AGENT_ORG = null;

  public static String BEACON_CONFIG_FILENAME = "";
  public static boolean POPINFO = true;
  public static String POPINFO_APPLICATION_ID = "";

  public static boolean APPC = true;
  public static String APPC_KEY = "";
  public static String APPC_TYPE = "";

  public static final String basicId = "";
  public static final String basicPw = "";

  public static String debugId = "";
  public static String debugPw = "";
  public static String debugSesstion = "";
  public static String debugUrl = "";

  public static boolean MEDIA_PLAYBACK_REQUIRES_USER_ACTION = true;

  public static boolean ARPL = true;
  public static String ARPL_KEY = "";

  // Tab
  public static String NATIVE_TAB_BACKGROUND_COLOR = "7F7F7F";
  /**
   * Sets the length of tabUrl and tabReload to five slots.
   */
  public static final int MAX_NATIVE_TABS_ALLOWED = 5;
  public static boolean isTabBar    = false;
  public static int     tabCount    = 0;
  public static int     tabHeight   = 50;
  public static String  tabPosition = "bottom"; // top or bottom
  public static String[] tabUrl     = new String[MAX_NATIVE_TABS_ALLOWED];
  public static boolean[] tabReload = new boolean[MAX_NATIVE_TABS_ALLOWED];
  public static boolean isTabTapReload = true;
  public static String tabDefaultUrl = null;

  // SlideMenu
  public static boolean isSlideMenu = false;
  public static boolean isSlideMenuDefaultReset = false;
  public static int slideMenuWidth = 80;
  public static int slideMenuHeight = 30;
  public static String slideMenuPosition = "top"; // top or bottom
  public static JSONArray slideMenuInfo = null;
  public static JSONArray slideMenuInfoOrg = null;

  public static JSONArray debugProjects;

  public static String APPLICAN_VER = "1.12.4.19";
  /**
   * Numeric form of APPLICAN_VER in which each part after the first takes three decimal places: 12
   * → .012, 4 → .000004, 19 → .000000019.
   */
  public static double APPLICAN_VER_NUM = 1.012004019;
}
