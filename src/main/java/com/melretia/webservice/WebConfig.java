/*
 * Holds web service endpoint names, known server error texts and the builders for full request
 * URLs. getURIV1 and getURIV2 join a server base chosen by index, a versioned controller directory
 * and an endpoint name. The class is abstract and has only static members.
 */
package com.melretia.webservice;

import com.melretia.config.UrlPrefixUtils;

import org.apache.http.util.TextUtils;

public abstract class WebConfig {
	/**
	 * Absolute URL with two %s slots filled by String.format with latitude then longitude; it is
	 * not passed through getURIV1 or getURIV2.
	 */
	public static final String WS_MAP_GEOCODE				= "https://maps.googleapis.com/maps/api/geocode/json?latlng=%s,%s";

	/**
	 * Relative endpoint names with no leading slash; they are appended right after a controller
	 * directory that ends in a slash.
	 */
	public static final String WS_INFO_APP					= "info/app";
	
	public static final String WS_USER_LOGIN				= "user/login";
	public static final String WS_USER_FORGOTPASSWORD		= "user/forgotpassword";
	public static final String WS_USER_REGISTRATION			= "user/registration";
	public static final String WS_USER_RESETPASSWORD		= "user/resetPassword";
	public static final String WS_USER_UPDATE				= "user/update";
	public static final String WS_USER_LOGOUT				= "user/logout";
	public static final String WS_USER_PROFILE				= "user/profile";
	public static final String WS_USER_HOME					= "user/home";
	public static final String WS_USER_BADGE_LIST			= "user/badgeList";
	public static final String WS_USER_REMOVEPROFILEPICTURE = "user/removeProfilePicture";
	public static final String WS_USER_DEACTIVATE_EDDYSTONE = "eddystoneURLPromotion/Deactivate";
	public static final String WS_USER_ATIVATE_EDDYSTONE	= "eddystoneURLPromotion/Activate";
	public static final String WS_USER_EDIT_TEXT_EDDYSTONE	= "eddystoneURLPromotion/ChangeText";
	public static final String WS_USER_ACTIVE_PROMOTION		= "eddystoneURLPromotion/GetActive";
	public static final String WS_USER_PROMOTIONLIST		= "eddystoneURLPromotion/GetAll";
	public static final String WS_USER_REEDEM_PROMOTION		= "eddystoneURLPromotion/Redeem";

	
	public static final String WS_PRODUCTS_LIST				= "products/list";
	public static final String WS_POINTS_LIST				= "points/list";
	public static final String WS_INFO_COOLERSTATUS		    = "info/coolerStatus";
	public static final String WS_INFO_GETLEADERBOARD	    = "info/getLeaderBoard";
	public static final String WS_LOCATION_SEARCH			= "location/search";
	public static final String WS_LOCATION_IMAGES			= "location/images";
	public static final String WS_COOLERIMAGE_SAVE 			= "coolerImage/save";
	public static final String WS_UPLOAD_LOCATIONIMAGE 		= "upload/locationImage";
	public static final String WS_INFO_LOCATION				= "info/location";
	public static final String WS_ORDER_ADD					= "order/add";
	public static final String WS_ORDER_LIST				= "order/list";
	public static final String WS_ORDER_DETAILS				= "order/details";
	public static final String WS_PROSPECT_SAVE				= "prospect/save";
	public static final String WS_PROSPECT_DETAIL			= "prospect/detail";
	public static final String WS_PROSPECT_HISTORY_LIST		= "prospect/list";
	public static final String WS_SURVEY_LIST				= "survey/list";
	public static final String WS_SURVEY_DETAIL				= "survey/detail";
	public static final String WS_SURVEY_SAVE				= "survey/save";
	public static final String WS_SURVEY_QUESTION			= "survey/question";
	public static final String WS_OOSSKU_DETAIL				= "oosSku/detail";

	// Web Service error messages
	public static final String TOKEN_NOT_VALID 				= "Token not valid";	
	/**
	 * Compared with server replies the same way as the token text, which LogoutUtils matches
	 * ignoring case.
	 */
	public static final String OUTDATED						= "Survey or Survey Question Outdated";
	public static final String NO_PERMISSION	     	     	= "You do not have permission to view this directory or page.";

	/**
	 * A null or empty response returns false before equalsIgnoreCase runs; otherwise the whole
	 * response must equal the message, ignoring case, so text around it prevents a match.
	 */
	public static final boolean NoPermission(String response) {
    	return (!TextUtils.isEmpty(response) && response.equalsIgnoreCase(NO_PERMISSION));
    }

	/**
	 * The two directories differ only in their version part, and each has slashes at both ends, so
	 * a server base ending in a slash would give a doubled slash.
	 */
	private static final String PORT_DIR_V1 		= "/controllers/consumer/";
	private static final String PORT_DIR_V2 		= "/controllers/consumerV2/";

	public static final String getURIV1(int prefix_index,String webservice_name) {
		return UrlPrefixUtils.getServerURL(prefix_index)+PORT_DIR_V1+webservice_name;
	}

	public static final String getURIV2(int prefix_index,String webservice_name) {
		return UrlPrefixUtils.getServerURL(prefix_index)+PORT_DIR_V2+webservice_name;
	}
}
