/*
 * Builds URLs and sends HTTP requests for the app's backend. Mobile page links are MobileHost plus
 * a path, passed through appendSessionQuery. That method appends the login session, page version,
 * app version, from=android and a per-URL clientversion value kept by AgaoConfig. API calls
 * resolve paths against ApiHost, add common version fields through appendCommParams, and go out on
 * one shared AsyncHttpClient whose timeout applies process-wide. AsyncStringHandler turns raw
 * response bytes into strings for subclasses.
 */
package com.milelin.base.net;

import android.content.Context;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.milelin.agao.AgaoConfig;
import com.milelin.agao.beans.AppData;
import com.milelin.base.WsUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.util.Map;

import org.apache.http.Header;

public class WsNetInterface {

    /**
     * ApiHost and MobileHost read the same agao.server system property. Setting it makes both
     * hosts identical, while the defaults differ.
     */
    public static final String ApiHost = System.getProperty("agao.server", "http://api.photoapp.example");
    public static final String MobileHost = System.getProperty("agao.server", "http://m.photoapp.example");
    public static final String MobilePathHome = "/mobile/home/";
    public static final String MobilePathRecomm = "/mobile/recomm/";
    public static final String MobilePathPicdetail = "/mobile/picdetail/";
    public static final String MobilePathPiccomment = "/mobile/piccomment/";
    public static final String MobilePathLogin = "/mobile/login";
    public static final String MobilePathSetting = "/mobile/setting";
    public static final String MobilePathFavored = "/mobile/favored";
    public static final String MobilePathHomepage = "/mobile/homepage";
    public static final String MobilePathSetdetail = "/mobile/setdetail";
    public static final String MobilePathSelethead = "/mobile/selecthead";
    public static final String MobilePathShare = "/mobile/sharepage";
    public static final String MobilePathReslist = "/mobile/reslist/";


    /**
     * Only strings starting with "/" get MobileHost prepended, so "/mobile/home/x" becomes
     * MobileHost + "/mobile/home/x". Absolute URLs, other relative strings and null are returned
     * unchanged.
     */
    static public String fixRelativeUrl(String urlStr){
        if(urlStr != null && urlStr.startsWith("/")){
            return MobileHost + urlStr;
        }
        return urlStr;
    }

    /**
     * Filled lazily by appendCommParams. A code of 0 or less and an empty name both mean not read
     * yet.
     */
    public static int appVersionCode;
    public static String appVersionName;

    /**
     * A single client serves every request in the process, so any setTimeout call changes the
     * timeout for all later requests.
     */
    private static AsyncHttpClient client = new AsyncHttpClient(); // 实例话对象

    static {
        // 25000 ms, that is 25 seconds, is the default until post_req_with_timeout overrides it.
        client.setTimeout(25000); // 设置链接超时
    }

    /**
     * The stored version is looked up by the URL with its query removed and written as the
     * clientversion query value. URLs differing only in query therefore share one counter.
     */
    static public String urlAppendClientVersion(Context context, String url){
        String baseurl = WsUtil.getUrlRemoveQuery(url);
        return WsUtil.setUrlAssignQueryValue(url, "clientversion",
                Long.toString(AgaoConfig.getClientVersionByUrlBase(context, baseurl)));
    }

    /**
     * Same keying as urlAppendClientVersion, but the value written is the one returned by
     * AgaoConfig.increaseClientVersionByUrlBase for that base.
     */
    static public String urlIncreaseClientVersion(Context context, String url){
        String baseurl = WsUtil.getUrlRemoveQuery(url);
        return WsUtil.setUrlAssignQueryValue(url, "clientversion",
                Long.toString(AgaoConfig.increaseClientVersionByUrlBase(context, baseurl)));
    }

    /**
     * Returns null when no user is logged in, which makes appendSessionQuery skip the session
     * parameter.
     */
    static public String getSession(Context context){
        String session = null;
        AppData app = AgaoConfig.getAppdata(context);
        if(app.isUserLogin()){
            session = app.user.session;
        }
        return session;
    }

    static public String appendSessionQuery(String url, Context context){
        return  appendSessionQuery(url, context, false);
    }

    static public String appendSessionQuery(String url, Context context, boolean byappend){
        String session = getSession(context);
        if(!TextUtils.isEmpty(session)){
            if(byappend) {
                url += "&session=" +session;
            }
            else{
                url += "?session=" + session;
            }
            byappend = true;
        }
        AppData app = AgaoConfig.getAppdata(context);
        if(!TextUtils.isEmpty(app.pageversion)){
            if(byappend) {
                url += "&pageversion=" + app.pageversion;
            }else {
                url += "?pageversion=" + app.pageversion;
            }
            byappend = true;
        }
        if(byappend){
            url += "&appversion=" + WsUtil.getVersionName(context);
        }else{
            url += "?appversion=" + WsUtil.getVersionName(context);
        }
        url += "&from=android";
        return urlAppendClientVersion(context, url);
    }

    /**
     * True only when the URL's host occurs within MobileHost and its path contains one of seven
     * mobile paths: picdetail, home, recomm, favored, homepage, setdetail or setting. Empty or
     * unparsable URLs give false.
     */
    static public boolean isUrlNeedAppendClientVersionValue(Context context, String url){
        boolean result = false;

        if(TextUtils.isEmpty(url)){
            result = false;
        }
        else{
            try {
                java.net.URL parsedUrl = new java.net.URL(url);
                if(parsedUrl.getHost() != null && MobileHost.contains(parsedUrl.getHost())){
                    String path = parsedUrl.getPath();
                    if(path.contains(MobilePathPicdetail) || path.contains(MobilePathHome) ||
                            path.contains(MobilePathRecomm) || path.contains(MobilePathFavored)
                            || path.contains(MobilePathHomepage) || path.contains(MobilePathSetdetail)
                            || path.contains(MobilePathSetting)){
                        result = true;
                    }
                }
                else{
                    result = false;
                }
            } catch (MalformedURLException e) {
                // A malformed URL is only logged, and result keeps its false value.
                e.printStackTrace();
            }
        }

        return result;
    }

    static public  String mobileHomeLink(String name, Context context){
        String url = MobileHost + MobilePathHome + name;
        url = appendSessionQuery(url, context);
        return url;
    }

    static public String mobileRecommLink(String name, Context context){
        String url = MobileHost + MobilePathRecomm + name;
        return appendSessionQuery(url, context);
    }

    static public String mobilePicDetail(String picuuid, Context context){
        String url = MobileHost + MobilePathPicdetail + picuuid;
        return appendSessionQuery(url, context);
    }

    static public String mobilePicComment(String picuuid, Context context){
        String url = MobileHost + MobilePathPiccomment + picuuid;
        return appendSessionQuery(url, context);
    }

    static public String mobileLoginUrl(Context context){
        String url = MobileHost + MobilePathLogin;
        return appendSessionQuery(url, context);
    }

    static public String mobileSettingUrl(Context context){
        String url = MobileHost + MobilePathSetting;
        return appendSessionQuery(url, context);
    }

    static public String mobileFavoredUrl(Context context){
        String url = MobileHost + MobilePathFavored;
        return appendSessionQuery(url, context);
    }
    static public String mobileHeadSelectUrl(Context context){
        String url = MobileHost + MobilePathSelethead;
        return appendSessionQuery(url, context);
    }

    static public String mobileSetDetailUrl(Context context){
        String url = MobileHost + MobilePathSetdetail;
        return appendSessionQuery(url, context);
    }

    static public String mobileSharePageUrl(Context context){
        String url = MobileHost + MobilePathShare;
        return appendSessionQuery(url, context);
    }

    static public String mobileHomepageLink(Context context){
        String url = MobileHost + MobilePathHomepage;
        return appendSessionQuery(url, context);
    }

    /**
     * With a catid the URL already holds "?catid=", so appendSessionQuery is told to continue with
     * '&'. Without one, the first parameter starts the query with '?'.
     */
    static public String mobileReslistLink(String catname, String catid, Context context){
        String url;
        if(TextUtils.isEmpty(catid)) {
            url = MobileHost + MobilePathReslist + catname;
            url = appendSessionQuery(url, context);
        }
        else{
            url = MobileHost + MobilePathReslist + catname + "?catid=" + catid;
            url = appendSessionQuery(url, context, true);
        }
        return url;
    }

    static public AsyncHttpClient getClient() {
        return client;
    }

    /**
     * Produces ApiHost + relativeUrl + "?key=val" with no encoding, so key and val must already be
     * valid in a URL.
     */
    static public String urlWithFirstParam(String relativeUrl, String key, String val){
        String url = getAbsoluteUrl(relativeUrl);
        url += "?";
        url += key;
        url += "=";
        url += val;
        return url;
    }

    static public String urlParam(String key, String val) {
        return key + "=" + val;
    }
    static public String appendUrlPage(String url, int num, boolean prevHasParam){
        if(prevHasParam){
            if(!url.endsWith("&")){
                url +="&";
            }
        }
        else if(!url.endsWith("?")){
            url +="?";
        }
        url += urlParam("page", Integer.toString(num));
        return url;
    }

    static public String getAbsoluteUrl(String relativeUrl) {
        return ApiHost + relativeUrl;
    }

    /**
     * Creates params when null, reads the version code (only with a non-null context) and name
     * once into the static cache, and then adds version and versionName when known. from=android
     * is added in every case.
     */
    static public RequestParams appendCommParams(RequestParams params, Context context){
        if(params == null) {
            params = new RequestParams();
        }
        if(appVersionCode <= 0 && context != null){
            appVersionCode = WsUtil.getVersionCode(context);
        }
        if(TextUtils.isEmpty(appVersionName)){
            appVersionName = WsUtil.getVersionName(context);
        }
        if(appVersionCode > 0) {
            params.put("version", appVersionCode);
        }
        if(!TextUtils.isEmpty(appVersionName)){
            params.put("versionName", appVersionName);
        }
        params.put("from", "android");
        return params;
    }

    static public void get_req(Context context, String path, RequestParams params, AsyncHttpResponseHandler responseHandler)
    {
        String url = getAbsoluteUrl(path);
        // Logs the caller's params before the common version fields are merged in.
        WsUtil.err("WsNetInterface get_req " + url + " ,params: " +params);
        params = appendCommParams(params, context);
        client.get(url, params, responseHandler);
    }

    static public void post_req(Context context, String path, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        String url = getAbsoluteUrl(path);
        WsUtil.err("WsNetInterface post_req " + url + " ,params: " +params);
        params = appendCommParams(params, context);
        client.post(url, params, responseHandler);
    }

    static public void post_req_with_timeout(Context context, String path, RequestParams params, AsyncHttpResponseHandler responseHandler, int tmms) {
        String url = getAbsoluteUrl(path);
        // Changes the shared client's timeout for this request and for every later request on any
        // path, not just this call.
        client.setTimeout(tmms);
        params = appendCommParams(params, context);
        client.post(url, params, responseHandler);
    }

    static public void post_map_req(Context context, String path, Map<String, String> map, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams(map);
        String url = getAbsoluteUrl(path);
        params = appendCommParams(params, context);
        client.post(url, params, responseHandler);
    }

    /**
     * Unlike the other senders, url is used as given rather than resolved against ApiHost. Returns
     * false only when the file cannot be opened for the "pic" field. Once the request is queued it
     * returns true, whatever the server later answers.
     */
    static public boolean uploadImage(Context context, String url, File file, AsyncHttpResponseHandler handler){
        RequestParams params = new RequestParams();
        params = appendCommParams(params, context);
        boolean success = true;
        try {
            params.put("pic", file);
            client.post(url, params, handler);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            success = false;
        }
        return  success;
    }


    /**
     * Subclasses implement the String overloads. The library's byte[] callbacks decode the body
     * and forward to them, passing a null string when there is no body.
     */
    public static abstract class AsyncStringHandler extends AsyncHttpResponseHandler {

        abstract public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable);
        abstract public void onSuccess(int statusCode, Header[] headers, String responseString);

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] content, Throwable e) {
            String responseString = null;
            if (content != null)
                responseString = new String(content);
            onFailure(statusCode, headers, responseString, e);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] content) {
            String responseString = null;
            if (content != null)
                responseString = new String(content);
            onSuccess(statusCode, headers, responseString);
        }
    }

}
