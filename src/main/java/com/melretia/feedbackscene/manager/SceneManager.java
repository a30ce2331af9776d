/*
 * Builds and queues Volley requests for the scene API as static helpers that share no state of
 * their own. Each reads the server index and auth token from the same private shared preferences,
 * tags the request with the caller's tag, turns off caching and adds it to the VolleyHelper queue.
 * The GET calls put the token into the URL, start and end session send form parameters through
 * getParams, and the image upload sends a multipart body built with Apache HttpMime. Every wrapper
 * listener forwards the parsed response or error unchanged, so callers decide what counts as
 * success, and the shared tag lets a caller cancel all its requests at once.
 */
package com.melretia.feedbackscene.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.melretia.database.model.EndSessionDataModel;
import com.melretia.database.model.SceneImageDataModel;
import com.melretia.database.model.StartSessionDataModel;
import com.melretia.feedbackscene.model.SceneResult;
import com.melretia.feedbackscene.model.SceneTypeResponse;
import com.melretia.feedbackscene.model.SessionResponse;
import com.melretia.feedbackscene.model.SessionResult;
import com.melretia.net.Config;
import com.melretia.net.GsonRequest;
import com.melretia.net.VolleyHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Http Request Manager
 */
public class SceneManager {

    /**
     * Get Scene Type
     *
     * @param context
     * @param tag
     * @param successListener
     * @param errorListener
     */
    public static void getSceneType(Context context, String tag, final Response.Listener<SceneTypeResponse> successListener, final Response.ErrorListener errorListener) {
        // "sp_prefix_index" selects the base URI through Config.getURIV1 and defaults to 0;
        // "sp_authtoken" defaults to an empty string, so a missing token still sends the request
        // with an empty value.
        final SharedPreferences mSharedPreferences_Private = context.getSharedPreferences("CocoColaSharedpreferences", Context.MODE_PRIVATE);

        // The token is concatenated onto the Config.sceneType path as-is, without URL encoding.
        String url = Config.getURIV1(mSharedPreferences_Private.getInt(
                "sp_prefix_index", 0),
                Config.sceneType + mSharedPreferences_Private.getString("sp_authtoken", ""));
        // GsonRequest parses the response body into SceneTypeResponse before the success listener
        // is called.
        GsonRequest<SceneTypeResponse> mRequest = new GsonRequest<SceneTypeResponse>(
                Request.Method.GET, url, SceneTypeResponse.class,
                new Response.Listener<SceneTypeResponse>() {
                    @Override
                    public void onResponse(SceneTypeResponse response) {
                        successListener.onResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        errorListener.onErrorResponse(error);
                    }
                });
        mRequest.setTag(tag);
        // Caching is off, so each call reaches the server instead of returning a stored response.
        mRequest.setShouldCache(false);
        VolleyHelper.getInstance(context).addToRequestQueue(mRequest, null);
    }

    /**
     * Calling Start Session Api
     *
     * @param context
     * @param tag
     * @param successListener
     * @param errorListener
     */
    public static void startSession(final Context context, String tag, final StartSessionDataModel startSessionDataModel, final Response.Listener<SessionResponse> successListener, final Response.ErrorListener errorListener) {
        // Same preferences and base URI selection as getSceneType; here the token travels in the
        // POST parameters instead of the URL.
        final SharedPreferences mSharedPreferences_Private = context.getSharedPreferences("CocoColaSharedpreferences", Context.MODE_PRIVATE);
        String url = Config.getURIV1(mSharedPreferences_Private.getInt(
                "sp_prefix_index", 0), Config.startSessionUrl);

        GsonRequest<SessionResponse> mRequest = new GsonRequest<SessionResponse>(
                Request.Method.POST, url, SessionResponse.class,
                new Response.Listener<SessionResponse>() {
                    @Override
                    public void onResponse(SessionResponse response) {
                        successListener.onResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        errorListener.onErrorResponse(error);
                    }
                }) {
            // Volley calls getParams while building the POST body, so the model fields are read
            // when the request is sent, not when it is created.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("authToken", mSharedPreferences_Private.getString("sp_authtoken", ""));
                params.put("sessionUid", startSessionDataModel.sessionUid);
                params.put("sessionStartTime", startSessionDataModel.sessionStartTime);
                // clientReferenceId is always sent empty.
                params.put("clientReferenceId", "");
                params.put("outletCode", startSessionDataModel.outletNumber);
                params.put("visitDate", startSessionDataModel.visitDate);
                params.put("localTimezone", startSessionDataModel.localTimezone);
                params.put("latitude", startSessionDataModel.latitude);
                params.put("longitude", startSessionDataModel.longitude);
                // attributes is sent as one JSON string built from the stored attributes text.
                params.put("attributes", getAttributeJsonObject(startSessionDataModel));
                // keep the auth token out of the log
                Map<String, String> logParams = new HashMap<>(params);
                logParams.remove("authToken");
                Log.i(SceneManager.class.getSimpleName(), "param: " + logParams.toString());
                return params;
            }
        };
        mRequest.setTag(tag);
        mRequest.setShouldCache(false);
        VolleyHelper.getInstance(context).addToRequestQueue(mRequest, null);
    }

    /**
     * Get Attibute Json object
     *
     * @param startSessionDataModel
     * @return
     */
    private static String getAttributeJsonObject(StartSessionDataModel startSessionDataModel) {
        // Copies exactly six keys from the stored attributes JSON into a fresh object.
        // JSONObject.get throws JSONException for a missing key, which is caught below, so keys
        // added before the failure remain; for example, if cameraModel is absent the result holds
        // only deviceName, deviceModel, osVersion and cameraManufacturer.
        final JSONObject jsonObject = new JSONObject();
        try {
            JSONObject attributes = new JSONObject(startSessionDataModel.attributes);
            jsonObject.put("deviceName", attributes.get("deviceName"));
            jsonObject.put("deviceModel", attributes.get("deviceModel"));
            jsonObject.put("osVersion", attributes.get("osVersion"));
            jsonObject.put("cameraManufacturer", attributes.get("cameraManufacturer"));
            jsonObject.put("cameraModel", attributes.get("cameraModel"));
            jsonObject.put("cameraResolution", attributes.get("cameraResolution"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // On any caught failure this returns whatever was built so far, which is "{}" if the
        // stored text could not be parsed.
        return jsonObject.toString();
    }

    /**
     * Calling End Session Api
     *
     * @param context
     * @param tag
     * @param successListener
     * @param errorListener
     */
    public static void endSession(final Context context, String tag, final int imageCount, final EndSessionDataModel endSessionDataModel, final Response.Listener<SessionResponse> successListener, final Response.ErrorListener errorListener) {
        // Same preferences and base URI selection as startSession, with Config.endSessionUrl as
        // the path.
        final SharedPreferences mSharedPreferences_Private = context.getSharedPreferences("CocoColaSharedpreferences", Context.MODE_PRIVATE);
        String url = Config.getURIV1(mSharedPreferences_Private.getInt(
                "sp_prefix_index", 0), Config.endSessionUrl);

        GsonRequest<SessionResponse> mRequest = new GsonRequest<SessionResponse>(
                Request.Method.POST, url, SessionResponse.class,
                new Response.Listener<SessionResponse>() {
                    @Override
                    public void onResponse(SessionResponse response) {
                        successListener.onResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        errorListener.onErrorResponse(error);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("authToken", mSharedPreferences_Private.getString("sp_authtoken", ""));
                params.put("sessionUid", endSessionDataModel.sessionUId);
                params.put("sessionEndTime", endSessionDataModel.sessionEndTime);
                // aborted and the image count are turned into text by string concatenation; the
                // count is whatever the caller passes, not computed here.
                params.put("aborted", "" + endSessionDataModel.aborted);
                params.put("totalImagesClicked", "" + imageCount);
                // keep the auth token out of the log
                Map<String, String> logParams = new HashMap<>(params);
                logParams.remove("authToken");
                Log.i(SceneManager.class.getSimpleName(), "end Session param: " + logParams);
                return params;
            }
        };
        mRequest.setTag(tag);
        mRequest.setShouldCache(false);
        VolleyHelper.getInstance(context).addToRequestQueue(mRequest, null);
    }

    /**
     * Uploads one scene image and its metadata as a multipart POST; the token travels inside the
     * multipart body, not as a form parameter.
     */
    public static void uploadSceneImage(final Context context, String tag, String sessionUid, final SceneImageDataModel sceneImageDataModel, final Response.Listener<SessionResponse> successListener, final Response.ErrorListener errorListener) {
        final SharedPreferences mSharedPreferences_Private = context.getSharedPreferences("CocoColaSharedpreferences", Context.MODE_PRIVATE);
        String url = Config.getURIV1(mSharedPreferences_Private.getInt(
                "sp_prefix_index", 0), Config.uploadSceneUrl);

        // The entity is built once when the request is created, and getBody serializes that same
        // instance later.
        final MultipartEntity entity = buildMultipartEntity(new File(sceneImageDataModel.imagePath), sceneImageDataModel, mSharedPreferences_Private.getString("sp_authtoken", ""));
        GsonRequest<SessionResponse> mRequest = new GsonRequest<SessionResponse>(
                Request.Method.POST, url, SessionResponse.class,
                new Response.Listener<SessionResponse>() {
                    @Override
                    public void onResponse(SessionResponse response) {
                        successListener.onResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        errorListener.onErrorResponse(error);
                    }
                }) {

            // The content type carries the multipart boundary, which must match the boundary used
            // in getBody; both come from the same entity instance for that reason.
            @Override
            public String getBodyContentType() {
                return entity.getContentType().getValue();
            }

            // Serializes the entire entity, image file included, into memory on each call.
            @Override
            public byte[] getBody() throws AuthFailureError {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try {
                    entity.writeTo(bos);
                } catch (IOException e) {
                    // A body that could not be written whole, such as an unreadable image file,
                    // fails the request instead of being sent.
                    VolleyLog.e("IOException writing to ByteArrayOutputStream");
                    // AuthFailureError is the only checked exception getBody's signature allows;
                    // Volley reports it to the error listener as a VolleyError.
                    throw new AuthFailureError("The scene image could not be read", e);
                }
                return bos.toByteArray();
            }
        };
        mRequest.setTag(tag);
        mRequest.setShouldCache(false);
        VolleyHelper.getInstance(context).addToRequestQueue(mRequest, null);
    }

    /**
     * Build Multipart entity
     *
     * @param file
     * @param sceneImageDataModel
     * @return
     */
    private static MultipartEntity buildMultipartEntity(File file, SceneImageDataModel sceneImageDataModel, String token) {

        // Parts are written in the order they are added below.
        MultipartEntity entity = new MultipartEntity();
        try {
            // A StringBody constructor can throw UnsupportedEncodingException, caught at the end;
            // parts added before the failure stay in the returned entity.
            entity.addPart("authToken", new StringBody(token));
            entity.addPart("sessionUid", new StringBody(sceneImageDataModel.sessionUid));
            entity.addPart("sceneUid", new StringBody(sceneImageDataModel.sceneUid));
            entity.addPart("imageUid", new StringBody(sceneImageDataModel.imageUId));
            entity.addPart("sceneDateTime", new StringBody(sceneImageDataModel.sceneDateTime));
            // The timezone is the device's current default zone at upload time, whereas
            // startSession sends the value stored with the session.
            entity.addPart("localTimezone", new StringBody(TimeZone.getDefault().getID()));
            entity.addPart("sceneTypeId", new StringBody(sceneImageDataModel.sceneTypeId));
            entity.addPart("sceneTypeCategory", new StringBody(sceneImageDataModel.sceneTypeCategory));
            entity.addPart("outletCode", new StringBody(sceneImageDataModel.outletCode));
            entity.addPart("imageData", new StringBody(sceneImageDataModel.imageData));
            // FileBody opens the file only when the entity is written, so a missing or unreadable
            // file fails at writeTo, not here.
            entity.addPart("imageFile", new FileBody(file));

            // Writes the entity once into a scratch buffer only to measure its size for the log,
            // which reads the image file an extra time; an IOException here is just printed.
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                entity.writeTo(baos);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // body holds the auth token, so only its size is logged
            Log.i(SceneManager.class.getSimpleName(), "entity: " + baos.size() + " bytes");
        } catch (UnsupportedEncodingException e) {
            VolleyLog.e("UnsupportedEncodingException");
        }
        // Returned even after a caught encoding failure, possibly with fewer parts.
        return entity;
    }

    /**
     * Scene Result Api
     *
     * @param context
     * @param tag
     * @param successListener
     * @param errorListener
     */
    public synchronized static void getSceneResult(final Context context, String tag, final String sceneId, String cameraSessionUid, final Response.Listener<SceneResult> successListener, final Response.ErrorListener errorListener) {
        final SharedPreferences mSharedPreferences_Private = context.getSharedPreferences("CocoColaSharedpreferences", Context.MODE_PRIVATE);
        // String.format fills Config.sceneResult with the token, the camera session uid and the
        // scene id, in that order.
        String url = Config.getURIV1(mSharedPreferences_Private.getInt(
                "sp_prefix_index", 0),
                String.format(Config.sceneResult, mSharedPreferences_Private.getString("sp_authtoken", ""), cameraSessionUid, sceneId));
        GsonRequest<SceneResult> mRequest = new GsonRequest<SceneResult>(
                Request.Method.GET, url, SceneResult.class,
                new Response.Listener<SceneResult>() {
                    @Override
                    public void onResponse(SceneResult response) {
                        successListener.onResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        errorListener.onErrorResponse(error);
                    }
                });
        mRequest.setTag(tag);
        mRequest.setShouldCache(false);
        VolleyHelper.getInstance(context).addToRequestQueue(mRequest, null);
    }

    /**
     * Session Result Api
     *
     * @param context
     * @param tag
     * @param successListener
     * @param errorListener
     */
    public static void getSessionResult(final Context context, String tag, String sessionUid, final Response.Listener<SessionResult> successListener, final Response.ErrorListener errorListener) {
        // Same preferences and base URI selection as getSceneResult, without synchronization.
        final SharedPreferences mSharedPreferences_Private = context.getSharedPreferences("CocoColaSharedpreferences", Context.MODE_PRIVATE);
        // String.format fills Config.sessionResult with the token and then the session uid.
        String url = Config.getURIV1(mSharedPreferences_Private.getInt(
                "sp_prefix_index", 0),
                String.format(Config.sessionResult, mSharedPreferences_Private.getString("sp_authtoken", ""), sessionUid));
        GsonRequest<SessionResult> mRequest = new GsonRequest<SessionResult>(
                Request.Method.GET, url, SessionResult.class,
                new Response.Listener<SessionResult>() {
                    @Override
                    public void onResponse(SessionResult response) {
                        successListener.onResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        errorListener.onErrorResponse(error);
                    }
                });
        // Tagged like the other calls, so cancelAll with the caller's tag also drops this request.
        mRequest.setTag(tag);
        mRequest.setShouldCache(false);
        VolleyHelper.getInstance(context).addToRequestQueue(mRequest, null);
    }
}
