package com.melretia.net;

import com.melretia.config.UrlPrefixUtils;

/**
 * Endpoints of the scene (image recognition) and outlet services, on the same server base as
 * WebConfig's consumer API. sceneType ends in its token key; the result paths are String.format
 * patterns: token, session uid, scene uid for sceneResult; token, session uid for sessionResult.
 */
public class Config {

    public static final String sceneType = "scene/types?authToken=";
    public static final String startSessionUrl = "scene/startSession";
    public static final String endSessionUrl = "scene/endSession";
    public static final String uploadSceneUrl = "scene/uploadImage";
    public static final String getOutletListUrl = "outlet/list";
    public static final String sceneResult = "scene/result?authToken=%s&sessionUid=%s&sceneUid=%s";
    public static final String sessionResult = "scene/sessionResult?authToken=%s&sessionUid=%s";

    private static final String PORT_DIR_V1 = "/controllers/consumer/";

    public static String getURIV1(int prefixIndex, String path) {
        return UrlPrefixUtils.getServerURL(prefixIndex) + PORT_DIR_V1 + path;
    }
}
