/*
 * Loads profile, address, location and page-asset settings from the private "UserDetails"
 * preferences once, in the constructor, and exposes them through getters. The values are a
 * snapshot, so later writes to the preferences are not seen by an existing instance; create a new
 * one to pick them up. A missing key yields an empty string, except for the location, domain and
 * asset fields, which fall back to built-in defaults.
 */
package com.evvenix.android.evvenix.Utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUserDetails {
    private String uid;
    private String name;
    private String mail;
    private String mobile;
    private String xtag;
    private String doorNo;
    private String apartmentName;
    private String address1;
    private String address2;
    private String landmark;
    private String locality;
    private String city;
    private String pin;
    private String state;
    private String country;
    private String lat;
    private String lng;
    private String css;
    private String js;
    private String fontAwIn;
    /**
     * Read from preferences under "domain", like every other field; the live address is the default.
     */
    private String domain;

    private Context context;


    public SharedPreferencesUserDetails(Context context) {
        this.context = context;
        // The file name "UserDetails" and every key below must match what the writing code uses;
        // keys such as "door_no" and "appartment_name" differ from the field names and must stay
        // spelled exactly as they are.
        SharedPreferences sharedPreferenceUserDetail = context.getSharedPreferences("UserDetails", Context.MODE_PRIVATE);
        // An empty string, not null, marks an unset field, so callers should test with isEmpty
        // rather than a null check.
        uid = sharedPreferenceUserDetail.getString("uid", "");
        name = sharedPreferenceUserDetail.getString("name", "");
        xtag  = sharedPreferenceUserDetail.getString("xtag", "");
        mail = sharedPreferenceUserDetail.getString("mail", "");
        mobile = sharedPreferenceUserDetail.getString("mobile", "");
        doorNo = sharedPreferenceUserDetail.getString("door_no", "");
        apartmentName = sharedPreferenceUserDetail.getString("appartment_name","");
        address1 = sharedPreferenceUserDetail.getString("address1","");
        address2 = sharedPreferenceUserDetail.getString("address2","");
        landmark = sharedPreferenceUserDetail.getString("landmark","");
        locality = sharedPreferenceUserDetail.getString("locality","");
        city = sharedPreferenceUserDetail.getString("city","");
        state = sharedPreferenceUserDetail.getString("state","");
        country = sharedPreferenceUserDetail.getString("country","");
        pin = sharedPreferenceUserDetail.getString("pin","");
        domain = sharedPreferenceUserDetail.getString("domain","https://www.shop.example/");
        // This is a two-level fallback: a stored "lat" wins, otherwise "currentLat", otherwise the
        // fixed default. For example, with only currentLat set, lat takes that value. The inner
        // getString runs every time, even when "lat" exists.
        lat = sharedPreferenceUserDetail.getString("lat",sharedPreferenceUserDetail.getString("currentLat","12.9218102"));
        // Uses the same fallback chain as lat, reading "lng" and then "currentLng".
        lng = sharedPreferenceUserDetail.getString("lng",sharedPreferenceUserDetail.getString("currentLng","77.5873682"));
        // The css and js defaults are paths with no scheme or host, unlike the fontAwIn default,
        // which is a full URL.
        css = sharedPreferenceUserDetail.getString("css","/sites/all/modules/mobile_api/js-bootstrap-mob-app/bootstrap.min.css");
        js = sharedPreferenceUserDetail.getString("js","/sites/all/modules/mobile_api/js-bootstrap-mob-app/bootstrap.bundle.min.js");
        fontAwIn = sharedPreferenceUserDetail.getString("fontAwIn","https://www.shop.example/sites/all/libraries/fontawesome/css/font-awesome.css");

    }
    public String getUid() {
        return uid;
    }

    public String getXtag() { return xtag; }

    public String getName() {
        return name;
    }

    public String getMail() {
        return mail;
    }

    public String getMobile() {
        return mobile;
    }

    public String getDoorNo() {
        return doorNo;
    }

    public String getApartmentName() {
        return apartmentName;
    }

    public String getAddress1() {
        return address1;
    }

    public String getAddress2() {
        return address2;
    }

    public String getLandmark() {
        return landmark;
    }

    public String getLocality() {
        return locality;
    }

    public String getCity() {
        return city;
    }

    public String getPin() {
        return pin;
    }

    public String getState() {
        return state;
    }

    public String getCountry() {
        return country;
    }

    public String getLat() {
        return lat;
    }

    public String getLng() {
        return lng;
    }

    public String getDomain() {
        return domain;
    }

    public String getBootstrapCss() {
        return css;
    }

    public String getBootstrapJs() {
        return js;
    }

    public String getfontAwIn() {
        return fontAwIn;
    }
}
