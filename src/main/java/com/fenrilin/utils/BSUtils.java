/*
 * Static helpers for the sharing code: network checks, per-app preference files, toasts, URL
 * encoding, a multipart upload body builder, reflective resource lookup and a device identifier.
 * buildUrl is the main path. It validates a BSShareItem, reads settings from Config, encodes each
 * field through encodeUrl and appends only the non-empty ones as query parameters, with
 * getAppkeyByPlatformType supplying the per-platform key. The only mutable state shared across
 * calls is the public showToasts flag.
 */
package com.fenrilin.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.fenrilin.api.tencent.connect.utils.Base64Encoder;
import com.fenrilin.core.BSShareItem;
import com.fenrilin.core.Config;
import com.fenrilin.core.PlatformType;
import com.fenrilin.exception.InvalidShareParamsException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public final class BSUtils {
    private static final String TAG = "BSUtils";
    /**
     * Global switch read by showNotificationToast; setting it false silences every toast this
     * class would show.
     */
    public static boolean showToasts = true;
    
    /**
     * Returns false when no network is active; unlike isOnline it neither guards against a null
     * ConnectivityManager nor catches exceptions.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = cm.getActiveNetworkInfo();
        return activeInfo != null && activeInfo.isConnected();
    }

    public static SharedPreferences getSharedPreference(Context ctx) {
        ApplicationInfo info = ctx.getApplicationInfo();
        // The package name is prefixed so each host app gets its own file, for example
        // "com.example.appbshare_save"; MODE_PRIVATE keeps the file private to the app.
        String prefName = info.packageName + "bshare_save";
        return ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }
    
    /**
     * Uses the suffix bshare_oauth_info, so OAuth data sits in its own file apart from the general
     * settings file.
     */
    public static SharedPreferences getOauthSharedPreference(Context ctx) {
        ApplicationInfo info = ctx.getApplicationInfo();
        String prefName = info.packageName + "bshare_oauth_info";
        return ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    /**
     * A third file, suffix bshare_user_info, for user info, named per package like the other two.
     */
    public static SharedPreferences getUserInfoSharedPreference(Context ctx) {
        ApplicationInfo info = ctx.getApplicationInfo();
        String prefName = info.packageName + "bshare_user_info";
        return ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }
    
    public static void showNotificationToast(CharSequence charSq, Context context){
        if (showToasts){
            CharSequence text = charSq;
            int duration = Toast.LENGTH_SHORT;
            final Toast toast = Toast.makeText(context, text, duration);
            toast.show();
        }
    }
    
    /**
     * Null and empty input both yield "", which lets buildUrl skip a parameter with a single
     * isEmpty check. Other text is form-encoded as UTF-8, e.g. "a b&c" becomes "a+b%26c". If the
     * charset were rejected, the input comes back unencoded.
     */
    public static String encodeUrl(String urlString){
        if ((urlString == null) || urlString.equalsIgnoreCase("")){
            urlString = "";
        }else{
            try {
                urlString = URLEncoder.encode(urlString, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return urlString;
    }
    
    /**
     * Case-insensitive match against four service codes; any other code gives false.
     */
    public static Boolean doesSupportImageSharing(String serviceCode){
        if (serviceCode.equalsIgnoreCase("facebook")
                || serviceCode.equalsIgnoreCase("twitter")
                || serviceCode.equalsIgnoreCase("mailto")
                || serviceCode.equalsIgnoreCase("tumblr")){
            return true;
        }else{
            return false;
        }
    }
    
    /** 
     * http post, generate http body
     *  
     * @param params
     *            parameter map 
     * @param boundry
     *            boundry 
     * @param dataKey
     *            key name 
     * @param data
     *            data (Bitmap or byte[]) 
     * @return
     * @throws UnsupportedEncodingException
     * @throws IOException
     */  
    public static byte[] generatePostBody(Map<String, String> params,
            String boundry, String dataKey, Object data)
            throws UnsupportedEncodingException, IOException {  
        String ENCODING = "UTF-8";  
  
        // Every part starts after a "--boundary" line, and endLine both closes one part and opens
        // the next; the closing "--boundary--" line ends the last part and the body.
        String bodyString = "--" + boundry + "\r\n";  
        String endLine = "\r\n--" + boundry + "\r\n";  
        ByteArrayOutputStream os = new ByteArrayOutputStream();  
        os.write(bodyString.getBytes(ENCODING));  
        
        // Each text field becomes its own part: a Content-Disposition header, a blank line, the
        // value, then endLine. For params {a=1} and boundary B this writes the name "a" header, a
        // blank line, then "1\r\n--B\r\n".
        for (Map.Entry<String, String> entry : params.entrySet()) {  
            String key = entry.getKey();  
            String value = entry.getValue();  
            String cd = "Content-Disposition: form-data; name=\"" + key
                    + "\"\r\n\r\n";  
            os.write(cd.getBytes(ENCODING));  
            os.write(value.getBytes(ENCODING));  
            os.write(endLine.getBytes(ENCODING));  
        }  
        
        // The file part header is written even when data is null, so the body then ends with an
        // empty image part.
        String cd = "Content-Disposition: form-data; name=\"" + dataKey
                + "\"; filename=\"image.jpg\"\r\n";  
        String ct = "Content-Type: image/png\r\n\r\n";  
        os.write(cd.getBytes(ENCODING));  
        os.write(ct.getBytes(ENCODING));  

        // A Bitmap is compressed to PNG straight into the stream and a byte array is copied as is;
        // any other type leaves the part body empty.
        if (data != null) {  
            if (data instanceof Bitmap) {  
                ((Bitmap) data).compress(Bitmap.CompressFormat.PNG, 0, os);  
            } else if (data instanceof byte[]) {  
                byte[] imagedata = (byte[]) data;  
                os.write(imagedata);  
            }  
        }  
        // The trailing "--" after the boundary marks the end of the whole multipart body.
        os.write(("\r\n--" + boundry + "--\r\n").getBytes(ENCODING));  
        return os.toByteArray();  
    }  
    
    @SuppressWarnings("unchecked")
    public static int getResourseIdByName(Context ctx, String className,
            String name) {
        int id = 0;
        try {
            ApplicationInfo info = ctx.getApplicationInfo();
            // Loads the host app's generated R class by package name; if it is absent, the
            // ClassNotFoundException is caught below and 0 is returned.
            Class r = Class.forName(info.packageName + ".R");
            Class desireClass = null;
            Class[] classes = r.getClasses();
            for (int i = 0; i < classes.length; i++) {
                // Inner class names look like "com.example.R$drawable", so the part after '$' is
                // compared; className "drawable" selects that class.
                if (classes[i].getName().split("\\$")[1].equals(className)) {
                    desireClass = classes[i];
                    break;
                }
            }
            if (desireClass != null) {
                // Resource fields are static, so the object passed to getInt is ignored. When no
                // inner class matches or a caught exception occurs, id stays 0.
                id = desireClass.getField(name).getInt(desireClass);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return id;
    }
    
    /** 
     * build a url string used in url share
     *  
     * @param item
     *            share item
     * @return
     * @throws InvalidShareParamsException 
     */  
    public static String buildUrl(BSShareItem item) throws InvalidShareParamsException{
        // Rejects the item before any field is read, so the calls below on the item run only after
        // validate() has passed.
        if (item == null || !item.validate()){
            throw new InvalidShareParamsException("share item is null or url/platform of the item is empty");
        }
        // TextUtils.expandTemplate below replaces ^1 with the platform id and ^2 with the encoded
        // url. The ".12" after ^1 stays literal, so id "x" and url "u" give
        // ".../share_r/x.12?url=u".
        String finalUrl = "http://api.bshare.cn/share_r/^1.12?url=^2";
        // When back-click tracking is on, the shared link is the item's tracking url for this
        // platform instead of its plain url.
        String url = encodeUrl(Config.configObject().isShouldTrackBackClick()
                ? item.getTrackUrl(item.getPlatform().getPlatformId()) : item.getUrl());
        String title = encodeUrl(item.getTitle());
        String summary = encodeUrl(item.getContent());
        String image = encodeUrl(item.getImageUrl());
        String publisherUUID = encodeUrl(Config.configObject().getPublisherUUID());
        String appkey = getAppkeyByPlatformType(item.getPlatform());
        
        finalUrl = TextUtils.expandTemplate(finalUrl, item.getPlatform().getPlatformId(), url).toString();
        // Optional fields are appended only when non-empty; since encodeUrl turns null into "",
        // unset fields simply drop out of the query.
        if (!TextUtils.isEmpty(title)){
            finalUrl += ("&title=" + title);
        }
        if (!TextUtils.isEmpty(summary)){
            finalUrl += ("&summary=" + summary);
        }
        if (!TextUtils.isEmpty(image)){
            finalUrl += ("&pic=" + image);
        }
        if (!TextUtils.isEmpty(publisherUUID)){
            finalUrl += ("&publisherUuid=" + publisherUUID);
        }
        // The key is appended as returned, without encodeUrl, and is null for any platform that
        // has no configured key.
        if (!TextUtils.isEmpty(appkey)){
            finalUrl += ("&appKey=" + appkey);
        }
        Log.i(TAG, "url = " + finalUrl);
        return finalUrl;
    }

    /** 
     * get application key by specified platform
     *  
     * @param platform
     * @return
     */  
    private static String getAppkeyByPlatformType(PlatformType platform) {
        // Only five platforms map to a configured key; every other PlatformType leaves appkey
        // null, so buildUrl omits the appKey parameter.
        String appkey = null;
        switch (platform) {
        case SINAMINIBLOG:
            appkey = Config.configObject().getSinaAppkey();
            break;
        case SOHUMINIBLOG:
            appkey = Config.configObject().getSohuAppkey();
            break;
        case QQMB:
            appkey = Config.configObject().getTencentAppkey();
            break;
        case KAIXIN:
            appkey = Config.configObject().getKaixinAppkey();
            break;
        case RENREN:
            appkey = Config.configObject().getRenrenAppkey();
            break;
        }
        return appkey;
    }

    /** 
     * get network status
     *  
     * @param ctx
     * @return
     */  
    public static boolean isOnline(Context ctx) {
        // Stricter than isNetworkAvailable: it also requires state CONNECTED, tolerates a null
        // manager, and reports any exception as offline after logging it.
        try {
            ConnectivityManager connectivity = (ConnectivityManager) ctx
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity != null) {
                NetworkInfo info = connectivity.getActiveNetworkInfo();
                if (info != null) {
                    if (info.isConnected()
                            && info.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("NetUtil.isOnline", "Exception", e);
        }
        return false;
    }

    /**
     * Derives an identifier from the Wi-Fi MAC address as the Base64 text of its MD5 digest.
     * Returns "" when the Wi-Fi service, connection info or MAC is missing, or when any other
     * exception occurs.
     */
    public static String getUUID(Context ctx) {
        String description = "";
        String strmac = "";
        try {
            WifiManager wifi = (WifiManager) ctx
                    .getSystemService(Context.WIFI_SERVICE);
            if (wifi == null) {
                return description;
            }
            WifiInfo info = wifi.getConnectionInfo();
            if (info == null) {
                return description;
            }
            strmac = info.getMacAddress();
            if (TextUtils.isEmpty(strmac)) {
                return description;
            }

            MessageDigest messageDigest = null;
            messageDigest = MessageDigest.getInstance("md5");
            byte[] inputData = strmac.getBytes();
            messageDigest.update(inputData);
            byte[] bits = messageDigest.digest();
            description = com.fenrilin.api.tencent.connect.utils.Base64Encoder
                    .encode(bits);
        } catch (NoSuchAlgorithmException e) {
            // Without MD5 the raw MAC bytes are Base64-encoded instead, so the result is still
            // non-empty but not hashed.
            description = com.fenrilin.api.tencent.connect.utils.Base64Encoder
                    .encode(strmac.getBytes());
        } catch (Exception e) {
        }
        return description;
    }
}
