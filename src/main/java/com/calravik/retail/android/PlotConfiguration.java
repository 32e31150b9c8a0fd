package com.calravik.retail.android;

import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.util.Option;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The configuration of the Plot SDK, read from plotconfig.json in the app's assets or handed over
 * through the Config Hook. The JSON keys are named after the getters: "publicToken",
 * "enableOnFirstRun", "addMainActivityToBackStack", "enableCombinedMonitoring",
 * "showOnGoingNotification", "onGoingNotificationText", "enableTransitionRecognition",
 * "transitionRecognitionActivities" (array of strings such as "ENTER-STILL"), "privateMode",
 * "debug", "emulatorTesting", "usingFallback" and "baseUrl" (the back end's base URL). Only
 * "publicToken" is required.
 */
public class PlotConfiguration implements Serializable, Cloneable {
    /**
     * Kept fixed so that a serialized configuration, such as one sent through the Config Hook,
     * still reads back after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    private String publicToken;
    /**
     * Field initializers run before the constructor body, so these defaults also serve as the
     * fallbacks that the JSON constructor passes to optBoolean.
     */
    private boolean enableOnFirstRun = true;
    private boolean addMainActivityToBackStack = false;
    private boolean enableCombinedMonitoring = false;
    private String showOnGoingNotification = StickyNotificationValue.WAITING_FOR_NETWORK.getValue();
    private String onGoingNotificationText = "";
    private boolean enableTransitionRecognition = false;
    private ArrayList<String> transitionRecognitionActivities = new ArrayList<String>();
    private boolean privateMode = false;
    private boolean debug = false;
    private boolean emulatorTesting = false;
    private boolean usingFallback = false;
    private String baseUrl = null;

    /**
     * A configuration with the given token and the defaults for everything else.
     */
    public PlotConfiguration(String publicToken) {
        this.publicToken = publicToken;
    }

    /**
     * Reads the keys listed above; absent keys keep their defaults. Throws when "publicToken" is
     * missing or a value has the wrong type.
     */
    public PlotConfiguration(JSONObject json) throws JSONException {
        // Throws JSONException when the key is absent or null.
        this.publicToken = json.getString("publicToken");
        this.enableOnFirstRun = json.optBoolean("enableOnFirstRun", enableOnFirstRun);
        this.addMainActivityToBackStack = json.optBoolean("addMainActivityToBackStack", addMainActivityToBackStack);
        this.enableCombinedMonitoring = json.optBoolean("enableCombinedMonitoring", enableCombinedMonitoring);
        // isNull is true for an absent key as well as for JSON null, so both cases keep the
        // default.
        if (!json.isNull("showOnGoingNotification")) {
            this.showOnGoingNotification = json.getString("showOnGoingNotification");
        }
        if (!json.isNull("onGoingNotificationText")) {
            this.onGoingNotificationText = json.getString("onGoingNotificationText");
        }
        this.enableTransitionRecognition = json.optBoolean("enableTransitionRecognition", enableTransitionRecognition);
        // Entries are appended to the empty default list. A value that is not an array throws.
        if (!json.isNull("transitionRecognitionActivities")) {
            JSONArray activities = json.getJSONArray("transitionRecognitionActivities");
            for (int i = 0; i < activities.length(); i++) {
                this.transitionRecognitionActivities.add(activities.getString(i));
            }
        }
        this.privateMode = json.optBoolean("privateMode", privateMode);
        this.debug = json.optBoolean("debug", debug);
        this.emulatorTesting = json.optBoolean("emulatorTesting", emulatorTesting);
        this.usingFallback = json.optBoolean("usingFallback", usingFallback);
        if (!json.isNull("baseUrl")) {
            this.baseUrl = json.getString("baseUrl");
        }
    }

    public String getPublicToken() {
        return publicToken;
    }

    public boolean getEnableOnFirstRun() {
        return enableOnFirstRun;
    }

    public boolean isAddMainActivityToBackStack() {
        return addMainActivityToBackStack;
    }

    public boolean isEnableCombinedMonitoring() {
        return enableCombinedMonitoring;
    }

    /**
     * "WAITING_FOR_NETWORK" or "NEVER", see {@link StickyNotificationValue}.
     */
    public String getShowOnGoingNotification() {
        return showOnGoingNotification;
    }

    public String getOnGoingNotificationText() {
        return onGoingNotificationText;
    }

    public boolean isEnableTransitionRecognition() {
        return enableTransitionRecognition;
    }

    public ArrayList<String> getTransitionRecognitionActivities() {
        return transitionRecognitionActivities;
    }

    public boolean isPrivateMode() {
        return privateMode;
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isEmulatorTesting() {
        return emulatorTesting;
    }

    public boolean usingFallback() {
        return usingFallback;
    }

    /**
     * The base URL of the back end, or none when the library's own URL is to be used.
     */
    public Option<String> getBaseUrl() {
        return PlotHelpers.toOption(baseUrl);
    }

    /**
     * A copy with its own activity list; null if the copy cannot be made.
     */
    @Override
    public PlotConfiguration clone() {
        try {
            // super.clone copies fields shallowly, so without the next line the copy would share
            // its list with the original.
            PlotConfiguration copy = (PlotConfiguration) super.clone();
            copy.transitionRecognitionActivities = new ArrayList<String>(transitionRecognitionActivities);
            return copy;
        } catch (CloneNotSupportedException e) {
            // Not reached, because the class implements Cloneable.
            return null;
        }
    }
}
