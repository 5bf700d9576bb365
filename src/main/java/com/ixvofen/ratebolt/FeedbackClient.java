/*
 * Sends rating and feedback events for one app id to a remote server as form-encoded POSTs made
 * with Volley. Each public send method starts a parameter map with a single marker or value key.
 * It passes the map through addDeviceData, which adds device fields from DeviceInfo unless
 * analytics is disabled, and then to sendRequest. sendRequest adds the library version and posts
 * the map. The shared state is feedbackId. A successful reply stores the server's id there, and
 * later requests then go to that id's path, so the order in which replies arrive decides which
 * path a request uses.
 */
package com.ixvofen.ratebolt;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class FeedbackClient
{
    Context context;
    String appId;
    /**
     * Stays -1 until a reply carries an id.
     */
    int feedbackId=-1;
    /**
     * Turns on the logging of URLs, replies, errors and collected device data.
     */
    boolean debug=false;
    /**
     * When true, addDeviceData leaves the map untouched.
     */
    boolean analyticsDisabled =false;

    public FeedbackClient(Context context, String appId)
    {
        this.context=context;
        this.appId=appId;
    }

    public void setAnalyticsDisabled(boolean disabled)
    {
        analyticsDisabled=disabled;
    }


    public void sendRatingRequest() {
        final Map<String, String> params = new HashMap<>();
        params.put("ratingreq", "1");
        sendRequest(addDeviceData(params));
    }

    public void sendFeedbackRequest() {
        final Map<String, String> params = new HashMap<>();
        params.put("feedbackreq", "1");
        sendRequest(addDeviceData(params));
    }

    public void sendRating(int rating) {
        final Map<String, String> params = new HashMap<>();
        // The rating is sent as its decimal string with no range check, so 5 becomes "5".
        params.put("rating", rating + "");
        sendRequest(addDeviceData(params));
    }

    public void sendFeedback(String feedback) {
        final Map<String, String> params = new HashMap<>();
        params.put("feedback", feedback);

        sendRequest(addDeviceData(params));
    }
    public void sendRequest(final Map<String, String> params) {
        // This mutates the caller's map, and it is added after the device data.
        params.put("ratebolt-version", "0.3.5");

        // Each request has its own queue, stopped once the reply or error arrives.
        final RequestQueue queue = Volley.newRequestQueue(context);
        // With feedbackId 42 the path ends in "/feedback/42". feedbackId is set asynchronously, so
        // requests sent before the first reply use the bare path.
        // The server's base address can be pointed elsewhere with the ratebolt.server property.
        String url = System.getProperty("ratebolt.server", "https://feedback.example") + "/api/app/" + appId + "/feedback"+((feedbackId>0)?("/"+feedbackId):"");
        if (debug) Log.e("URL", url);
        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The queue is stopped before parsing, so it is shut down even if the
                        // reply is not valid JSON.
                        queue.stop();
                        if (debug) Log.e("Reply", response);
                        try {
                            JSONObject json = new JSONObject(response);
                            // A reply of {"id":42} sets feedbackId to 42. A reply that is not JSON
                            // or has no int "id" leaves the previous value. An id of 0 or below
                            // keeps later requests on the bare path.
                            feedbackId=json.getInt("id");
                        } catch (JSONException e) {
                            if (debug) e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are not retried here, and feedbackId is left unchanged.
                queue.stop();
                if (debug) {
                    Log.e("Volley", "Error");
                    error.printStackTrace();

                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        try {
                            // The server's error body is decoded as UTF-8 only so it can be
                            // logged.
                            Log.e("Volley", new String(networkResponse.data, "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes this map into the POST body.
                return params;
            }
        };
        // Adding the request starts the asynchronous send, so the method returns before any reply
        // arrives.
        queue.add(stringRequest);
    }

    public Map<String, String> addDeviceData(final Map<String, String> params)
    {
        if (analyticsDisabled)
        {
            // With analytics disabled, only the caller's key and the version are sent.
            return params;
        }
        // Each value is queried again for the log, so the logged readings, for example battery or
        // free RAM, can differ from the ones sent.
        if (debug) {
            Log.v("ANALYTICS", "Device Manufacturer: " + DeviceInfo.getManufacturer());
            Log.v("ANALYTICS", "Device Model: " + DeviceInfo.getModel());
            Log.v("ANALYTICS", "Device Brand: " + DeviceInfo.getBrand());
            Log.v("ANALYTICS", "Device Board: " + DeviceInfo.getBoard());
            Log.v("ANALYTICS", "Device Orientation: " + DeviceInfo.getOrientation(context));
            Log.v("ANALYTICS", "Android version: " + DeviceInfo.getSdkVersion());
            Log.v("ANALYTICS", "Android Release: " + DeviceInfo.getAndroidRelease());
            Log.v("ANALYTICS", "Free ram: " + DeviceInfo.getFreeRam(context));
            Log.v("ANALYTICS", "Total RAM: " + DeviceInfo.getTotalRam(context));
            Log.v("ANALYTICS", "Total Internal ROM: " + DeviceInfo.getTotalRom());
            Log.v("ANALYTICS", "Free Internal ROM: " + DeviceInfo.getFreeRom());
            Point size=DeviceInfo.getScreenSize(context);
            Log.v("ANALYTICS", "Screen size: " +size.x+" x "+size.y);
            Log.v("ANALYTICS", "Country: " + DeviceInfo.getCountryCode(context));
            Log.v("ANALYTICS", "Language: " + DeviceInfo.getLanguage());
            Log.v("ANALYTICS", "Locale: " + DeviceInfo.getLocale());
            Log.v("ANALYTICS", "App version Name: " + DeviceInfo.getAppVersionName(context));
            Log.v("ANALYTICS", "App version Code: " + DeviceInfo.getAppVersionCode(context));
            Log.v("ANALYTICS", "Battery % " + DeviceInfo.getBatteryPercent(context));
            Log.v("ANALYTICS", "Plugged " + DeviceInfo.isPluggedIn(context));
            Log.v("ANALYTICS", "Carrier " + DeviceInfo.getCarrierName(context));
            Log.v("ANALYTICS", "Network Connection " + DeviceInfo.getNetworkType(context));
        }

        // Every device value is stored as a string under a "data-" prefixed key. These puts
        // overwrite any caller entry with the same key.
        params.put("data-manufacturer", DeviceInfo.getManufacturer());
        params.put("data-model", DeviceInfo.getModel());
        params.put("data-board", DeviceInfo.getBoard());
        params.put("data-brand", DeviceInfo.getBrand());
        // The orientation is sent as "1" for portrait or "2" for landscape.
        params.put("data-orientation", DeviceInfo.getOrientation(context)+"");
        params.put("data-os-version", DeviceInfo.getSdkVersion()+"");
        params.put("data-os-release", DeviceInfo.getAndroidRelease());
        // The four RAM and ROM fields are whole mebibytes. Total RAM is "0" before JELLY_BEAN.
        params.put("data-free-ram", DeviceInfo.getFreeRam(context)+"");
        params.put("data-total-ram", DeviceInfo.getTotalRam(context)+"");
        params.put("data-free-rom", DeviceInfo.getFreeRom()+"");
        params.put("data-total-rom",DeviceInfo.getTotalRom()+"");
        Point size=DeviceInfo.getScreenSize(context);
        params.put("data-screen-width", ""+size.x);
        params.put("data-screen-height", ""+size.y);
        params.put("data-country-code", DeviceInfo.getCountryCode(context));
        params.put("data-language", DeviceInfo.getLanguage());
        params.put("data-locale", DeviceInfo.getLocale());
        params.put("data-version-name", DeviceInfo.getAppVersionName(context));
        params.put("data-version-code", DeviceInfo.getAppVersionCode(context)+"");
        params.put("data-battery", DeviceInfo.getBatteryPercent(context)+"");
        // The plugged-in state is encoded as "1" or "0", not as true or false.
        params.put("data-plugged", DeviceInfo.isPluggedIn(context)?"1":"0");
        params.put("data-carrier", DeviceInfo.getCarrierName(context));
        params.put("data-network", DeviceInfo.getNetworkType(context));
        params.put("data-platform", DeviceInfo.PLATFORM+"");


        return params;
    }

}
