/*
 * Turns JSON response bodies from the worker API into model lists and result bundles, on top of
 * SessionManager's stored preferences and context. Each list parser builds the full list first and
 * only then passes it to a matching hook, which does nothing here and which subclasses can
 * override; any missing field or wrong type aborts the whole parse, logs the exception and returns
 * false without calling the hook. The two result parsers instead throw JSONException and report
 * their outcome through the HTTP_ACTION_BUNDLE_SUCCESS and HTTP_ACTION_BUNDLE_RESPONSE bundle
 * keys.
 */
package com.caldatro.app.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.caldatro.app.api.request.ClockRequest;
import com.caldatro.app.api.request.CredentialRequest;
import com.caldatro.app.api.request.PhotoRequest;
import com.caldatro.app.api.request.ShiftTimeRequest;
import com.caldatro.app.tools.ErrorReporter;
import com.caldatro.monarch.workerapp.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonResponseParser extends SessionManager {
    
    /**
     * Filled by parseDetails, which also saves both values to preferences.
     */
    private String clientId;
    private String clientEmail;
    
    protected JsonResponseParser(Context context, String sessionKey, boolean debugEnabled) {
        super(context, sessionKey, debugEnabled);
    }
    
    protected boolean parseDetails(String json) {
        try {
            JSONObject root = new JSONObject(json);
            JSONObject data = root.getJSONObject("data");
            
            // The username value is unused, but getString throws when it is absent, so a body
            // without it fails the parse.
            data.getString("username");
            clientEmail = data.getString("email");
            
            JSONObject clientObject = data.getJSONObject("client");
            clientId = clientObject.getString("id");
            
            // Both strings go into one editor, and the single commit writes them together,
            // synchronously.
            SharedPreferences.Editor editor = getPreferences().edit();
            editor.putString("TB_API_SP_CLIENT_ID", clientId);
            editor.putString("TB_API_SP_CLIENT_EMAIL", clientEmail).commit();
            
        } catch (Exception e) {
            Log.e(ErrorReporter.getStepTag(), "parseGetDetails error", e);
            return false;
        }
        
        return true;
    }
    
    protected boolean parseJobs(String json) {
        try {
            List<ShiftTimeRequest> list = new ArrayList<>();
            JSONObject jsonObject = new JSONObject(json);
            JSONObject data = jsonObject.getJSONObject("data");
            JSONArray array = data.getJSONArray("jobs");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // Dates go through ApiUtils.parseUtcIsoCalendar; the count fields are read with
                // getString, which also turns JSON numbers into text, so 3 becomes "3".
                list.add(new ShiftTimeRequest(
                        object.getString("id"),
                        object.getString("title"),
                        ApiUtils.parseUtcIsoCalendar(object.getString("start")),
                        ApiUtils.parseUtcIsoCalendar(object.getString("finish")),
                        object.getString("working"),
                        object.getString("notWorking"),
                        object.getString("totalShifts")
                        
                ));
            }
            
            onJobsParsed(list);
        } catch (Exception e) {
            Log.e(ErrorReporter.getStepTag(), "parseGetJobs error", e);
            return false;
        }
        
        return true;
    }
    
    protected boolean parseLocations(String json) {
        ArrayList<CredentialRequest> list = new ArrayList<>();
        try {
            // Here data is a top-level array of objects, each needing a label and a uuid.
            JSONArray jsonObject = new JSONObject(json).getJSONArray("data");
            for (int i = 0; i < jsonObject.length(); i++) {
                JSONObject jsonObject1 = jsonObject.getJSONObject(i);
                CredentialRequest credentialRequest = new CredentialRequest(jsonObject1.getString("label"), jsonObject1.getString("uuid"));
                list.add(credentialRequest);
            }
            
            onLocationsParsed(list);
        } catch (Exception e) {
            Log.e(ErrorReporter.getStepTag(), "parseGetLocations error", e);
            return false;
        }
        
        return true;
    }
    
    protected boolean parseShifts(String json) {
        List<ClockRequest> list = new ArrayList<>();
        
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                // Each shift object must hold assignment and candidate objects: id, startDate,
                // endDate and nextAction come from the shift, workerId and name from the
                // candidate, and title plus the two picture flags from the assignment.
                JSONObject jsonObject2 = jsonObject1.getJSONObject("assignment");
                JSONObject jsonObject3 = jsonObject1.getJSONObject("candidate");
                list.add(new ClockRequest(jsonObject1.getString("id"), jsonObject3.getString("workerId"), jsonObject2.getString("title"), jsonObject3.getString("name"), ApiUtils.parseUtcIsoCalendar(jsonObject1.getString("startDate")), ApiUtils.parseUtcIsoCalendar(jsonObject1.getString("endDate")), jsonObject2.getBoolean("requiredPictureCheckIn"), jsonObject2.getBoolean("requiredPictureCheckOut"), jsonObject1.getString("nextAction")));
            }
            
            onShiftsParsed(list);
            
        } catch (Exception e) {
            Log.e(ErrorReporter.getStepTag(), "parseGetShifts error", e);
            return false;
        }
        
        return true;
    }
    
    protected boolean parseWorkerPictures(String json) {
        try {
            List<PhotoRequest> list = new ArrayList<>();
            JSONObject jsonObject = new JSONObject(json);
            JSONArray array = jsonObject.getJSONArray("data");
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject1 = array.getJSONObject(i);
                JSONObject jsonObject2 = jsonObject1.getJSONObject("worker");
                // Each worker image is Base64 text decoded into a Bitmap; BitmapFactory returns
                // null for bytes that are not an image, and that null is stored without failing
                // the parse.
                byte[] decodedString = Base64.decode(jsonObject2.getString("image"), Base64.DEFAULT);
                Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                list.add(new PhotoRequest(jsonObject2.getString("id"), decodedByte));
            }
            
            onWorkerPicturesParsed(list);
        } catch (Exception e) {
            Log.e(ErrorReporter.getStepTag(), "parseGetWorkersPictures error", e);
            return false;
        }
        
        return true;
    }
    
    /**
     * Unlike the list parsers, JSON errors here reach the caller.
     */
    protected Bundle parseActionResult(String json) throws JSONException {
        Bundle bundle = new Bundle();
        
        JSONObject jsonObject = new JSONObject(json);
        
        // On SUCCESS the raw body is kept and the data id goes to onActionIdReceived; UNAUTHORIZED
        // and every other code store a localized message instead of the body.
        switch (jsonObject.getString("code")) {
            case "SUCCESS":
                bundle.putString("HTTP_ACTION_BUNDLE_RESPONSE", json);
                bundle.putBoolean("HTTP_ACTION_BUNDLE_SUCCESS", true);
                JSONObject jsonObject1 = jsonObject.getJSONObject("data");
                // A SUCCESS body without data.id throws here, so the caller gets the exception and
                // no bundle.
                onActionIdReceived(jsonObject1.getString("id"));
                break;
            
            case "UNAUTHORIZED":
                bundle.putString("HTTP_ACTION_BUNDLE_RESPONSE", getContext().getString(R.string.tbapilib_error_access_code_not_valid));
                bundle.putBoolean("HTTP_ACTION_BUNDLE_SUCCESS", false);
                break;
            
            default:
                bundle.putString("HTTP_ACTION_BUNDLE_RESPONSE", getContext().getString(R.string.tb_android_apilib_impossible_execute_action));
                bundle.putBoolean("HTTP_ACTION_BUNDLE_SUCCESS", false);
                break;
        }
        
        return bundle;
    }
    
    protected Bundle parseMultiResult(String json) throws JSONException {
        Bundle bundle = new Bundle();
        
        // Starts as a success carrying the whole body; the first entry under data whose code is
        // not SUCCESS turns it into a failure carrying that entry alone, so
        // {"a":{"code":"SUCCESS"},"b":{"code":"DENIED"}} gives false with b's object as text,
        // while an empty data object stays a success.
        bundle.putBoolean("HTTP_ACTION_BUNDLE_SUCCESS", true);
        bundle.putString("HTTP_ACTION_BUNDLE_RESPONSE", json);
        
        JSONObject jsonObject = new JSONObject(json);
        JSONObject data = jsonObject.getJSONObject("data");
        
        JSONObject jsonObject1;
        // Every value under data must be an object with a code, otherwise getJSONObject or
        // getString throws.
        for (Iterator i = data.keys(); i.hasNext(); ) {
            jsonObject1 = data.getJSONObject((String) i.next());
            if (!jsonObject1.getString("code").contentEquals("SUCCESS")) {
                bundle.putBoolean("HTTP_ACTION_BUNDLE_SUCCESS", false);
                bundle.putString("HTTP_ACTION_BUNDLE_RESPONSE", jsonObject1.toString());
                break;
            } else {
                Log.d(ErrorReporter.getStepTag(), "SUCCESS");
            }
        }
        
        return bundle;
    }
    
    /**
     * Receives the id of a successful action from parseActionResult.
     */
    public void onActionIdReceived(String actionId) {
    }
    
    public void onJobsParsed(List<ShiftTimeRequest> list) {
    }
    
    
    public void onLocationsParsed(List<CredentialRequest> list) {
    }
    
    public void onShiftsParsed(List<ClockRequest> list) {
    }
    
    public void onWorkerPicturesParsed(List<PhotoRequest> list) {
    }
    
}
