/*
 * Holds one campaign as read from the service's JSON list: its id, portrait and landscape picture
 * URLs, status, repeat count, protocol and store link, plus the file its picture was saved to.
 * AdManager reads it through the getters, and toString gives the text that appears in the "Showing
 * interstitial" log line.
 */
package it.galsatia.redbitsdk.campaignmanagement;

import java.io.File;

import org.json.JSONObject;

public class Ad {
    private String _campaignId;
    private String _imageUrlLandscape;
    private String _imageUrlPortrait;
    private int _status;
    private int _repeat;
    private String _protocol;
    private String _storeUrl;

    // the saved picture, set by AdManager.cacheAd
    public File picFile;

    /**
     * The opt getters never throw: a missing key gives "" or 0, and a numeric string such as
     * status "1" still reads as 1.
     */
    public Ad(JSONObject json) {
        _campaignId = json.optString("campaignId");
        _imageUrlLandscape = json.optString("imageUrlLandscape");
        _imageUrlPortrait = json.optString("imageUrlPortrait");
        _status = json.optInt("status");
        _repeat = json.optInt("repeat");
        _protocol = json.optString("protocol");
        _storeUrl = json.optString("storeUrl");
    }

    public String get_campaignId() {
        return _campaignId;
    }

    public String get_imageUrlLandscape() {
        return _imageUrlLandscape;
    }

    public String get_imageUrlPortrait() {
        return _imageUrlPortrait;
    }

    public int get_status() {
        return _status;
    }

    public int get_repeat() {
        return _repeat;
    }

    public String get_protocol() {
        return _protocol;
    }

    public String get_storeUrl() {
        return _storeUrl;
    }

    @Override
    public String toString() {
        return "Ad " + _campaignId + " (" + _protocol + ")";
    }
}
