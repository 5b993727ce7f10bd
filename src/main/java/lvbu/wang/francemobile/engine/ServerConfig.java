/*
 * Picks server root addresses from a mode that is read once, when the class loads, from the app
 * meta-data key server_mode. Both root getters compare USE_SERVER_MODE with DEBUG and then TEST,
 * and fall back to the release root for anything else.
 */
package lvbu.wang.francemobile.engine;

import lvbu.wang.francemobile.core.App;
import lvbu.wang.francemobile.utils.CommonUtil;

/**
 * 环境配置
 */
public class ServerConfig {

    private static final String WS_ROOT_DEBUG   = "https://ws.devhost.example/";
    private static final String WS_ROOT_TEST    = "https://ws.testhost.example/";
    private static final String WS_ROOT_RELEASE = "https://ws.prodhost.example/";

    private static final String CDN_ROOT_DEBUG = "https://cdn.devhost.example/";
    private static final String CDN_ROOT_TEST = "https://cdn.testhost.example/";
    private static final String CDN_ROOT_RELEASE = "https://cdn.testhost.example/";

    /**
     * Mode.valueOf throws if the meta value is not exactly DEBUG, TEST or RELEASE, which fails
     * class initialisation. The field is public and not final, so reassigning it changes the roots
     * returned by later calls.
     */
    public static Mode USE_SERVER_MODE = Mode.valueOf(CommonUtil.getMetaValue(App.getInstance(),"server_mode"));

    public static String getWsServerRoot() {
        return USE_SERVER_MODE == Mode.DEBUG ? WS_ROOT_DEBUG : USE_SERVER_MODE == Mode.TEST ? WS_ROOT_TEST : WS_ROOT_RELEASE;
    }

    public static String getCDNServerRoot() {
        return USE_SERVER_MODE == Mode.DEBUG ? CDN_ROOT_DEBUG : USE_SERVER_MODE == Mode.TEST ? CDN_ROOT_TEST : CDN_ROOT_RELEASE;
    }

    /**
     * Returns the test web-service root whatever the current mode is.
     */
    public static String getWsRootTest() {
        return WS_ROOT_TEST;
    }
    public enum Mode {
        DEBUG,
        TEST,
        RELEASE
    }
}
