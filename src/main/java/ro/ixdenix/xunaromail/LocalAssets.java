/*
 * Serves the bundled pages from APK assets to the WebView. A JSON manifest, read once at
 * construction, maps page keys from AppPolicy.id to an asset file and MIME type. response looks
 * the key up, opens the asset, and adds no-store, nosniff and a Content-Security-Policy. Any
 * failure becomes a plain-text 404.
 */
package ro.ixdenix.xunaromail;

import android.content.Context;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class LocalAssets {
    static final String CONNECT_SOURCES = "'self' blob: https://" + AppPolicy.MAIL + " https://" + AppPolicy.ME;
    private final Context context; private final JSONObject manifest;
    /**
     * NetworkClient.read caps the manifest at 2 MiB, and a missing, oversized or malformed file
     * makes the constructor throw.
     */
    LocalAssets(Context c) throws Exception { context=c; try(InputStream input=c.getAssets().open("bundle/manifest.json")){manifest=new JSONObject(new String(NetworkClient.read(input,2*1024*1024),StandardCharsets.UTF_8));} }
    /**
     * A key is used only if the manifest lists it, so host+path fallbacks from AppPolicy.id serve
     * nothing unless bundled.
     */
    private String key(String url){String id=AppPolicy.id(url);return id!=null&&manifest.has(id)?id:null;}
    boolean has(String url){return key(url)!=null||url.equals("https://"+AppPolicy.MAIL+"/android-app.js");}
    /**
     * The query is cut before the script check. A manifest type like 'text/html; charset=utf-8'
     * becomes 'text/html', and a missing entry field throws and ends as 404.
     */
    WebResourceResponse response(String url){try{String key=key(url),path,type;if(url.split("\\?")[0].equals("https://"+AppPolicy.MAIL+"/android-app.js")){path="android-app.js";type="text/javascript";}else{if(key==null)return error(404,"Not available in Xunaro Mail.");JSONObject item=manifest.getJSONObject(key);path="bundle/"+item.getString("file");type=item.getString("type").split(";")[0];}
// frame-src lists MAIL's appearance-bridge page only for the ME/settings key.
Map<String,String>headers=new HashMap<>();headers.put("Cache-Control","no-store");headers.put("X-Content-Type-Options","nosniff");String csp="default-src 'none'; script-src 'self' 'unsafe-inline' blob: https://"+AppPolicy.MAIL+"; style-src 'self' 'unsafe-inline' https://"+AppPolicy.MAIL+"; img-src 'self' data: blob: https: http:; font-src 'self' data:; media-src 'self' blob:; connect-src "+CONNECT_SOURCES+"; worker-src 'self' blob:; frame-src "+((AppPolicy.ME+"/settings").equals(key)?"'self' https://"+AppPolicy.MAIL+"/appearance-bridge.html":"'self'")+"; object-src 'none'; base-uri 'none'; form-action 'self'";
// The bridge page in turn may be framed only by the ME origin.
if((AppPolicy.MAIL+"/appearance-bridge.html").equals(key))csp+="; frame-ancestors https://"+AppPolicy.ME;
headers.put("Content-Security-Policy",csp);return new WebResourceResponse(type,"UTF-8",200,"OK",headers,context.getAssets().open(path));}catch(Exception e){return error(404,"Not available in Xunaro Mail.");}}
    /**
     * The reason phrase is 'Unavailable' whatever the status, and NetworkClient reuses this for
     * its refusals.
     */
    static WebResourceResponse error(int status,String message){return new WebResourceResponse("text/plain","UTF-8",status,"Unavailable",Collections.singletonMap("Cache-Control","no-store"),new ByteArrayInputStream(message.getBytes(StandardCharsets.UTF_8)));}}
