/*
 * Runs the page's account API calls outside the WebView. fetch takes a JSON description of url,
 * method, headers and body, checks it with AppPolicy.api, sends the WebView's stored cookies, and
 * writes any Set-Cookie back into the shared CookieManager. It returns status, selected headers
 * and a base64 body. download streams a response to a file, and image fetches remote images for
 * the page. Every connection goes through open, which sets timeouts and disables automatic
 * redirects.
 */
package ro.ixdenix.xunaromail;

import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class NetworkClient {
    /**
     * This caps in-memory request and response bodies in fetch at 40 MiB.
     */
    static final int MAX=40*1024*1024;
    /**
     * This caps file uploads in fetch and streamed downloads at 700 MiB.
     */
    static final long MAX_UPLOAD=700L*1024*1024;
    /**
     * Names are compared lower-cased, so 'Content-Type' passes, and fetch silently drops any other
     * header.
     */
    static boolean allowedHeader(String n){return Arrays.asList("content-type","x-csrf-token","accept","x-xunaro-security").contains(n.toLowerCase(Locale.ROOT));}
    /**
     * A null stream yields an empty array, and try(input) closes the stream. The total may reach
     * max exactly: with max 10, 10 bytes are accepted and the 11th throws.
     */
    static byte[] read(InputStream input,int max)throws IOException{if(input==null)return new byte[0];try(input;ByteArrayOutputStream o=new ByteArrayOutputStream()){byte[]b=new byte[16384];int n,total=0;while((n=input.read(b))!=-1){if((total+=n)>max)throw new IOException("Response too large");o.write(b,0,n);}return o.toByteArray();}}
    /**
     * Only scheme and user info are checked here, not the host. Redirects are off, so callers see
     * 3xx codes themselves.
     */
    static HttpURLConnection open(String url)throws IOException{URI uri=URI.create(url);if(!"https".equals(uri.getScheme())||uri.getUserInfo()!=null)throw new IOException("HTTPS required");HttpURLConnection c=(HttpURLConnection)new URL(url).openConnection();c.setConnectTimeout(20000);c.setReadTimeout(45000);c.setInstanceFollowRedirects(false);return c;}
    /**
     * The file overload sends a file and takes precedence over the JSON 'body', which is base64.
     * 'headers' is an array of [name, value] pairs. The method defaults to GET and must be GET,
     * POST or HEAD. An allowed caller header such as Accept replaces the default set just before.
     * Fixed-length streaming sends the exact byte count.
     */
    static JSONObject fetch(JSONObject request,String origin)throws Exception{return fetch(request,origin,null);}    static JSONObject fetch(JSONObject req,String origin,File body)throws Exception{String url=req.getString("url"),method=req.optString("method","GET");if(!AppPolicy.api(url)||!Arrays.asList("GET","POST","HEAD").contains(method))throw new IOException("Invalid account request");HttpURLConnection c=open(url);try{c.setRequestMethod(method);c.setRequestProperty("Origin",origin);c.setRequestProperty("Accept","application/json");String cookie=CookieManager.getInstance().getCookie(url);if(cookie!=null)c.setRequestProperty("Cookie",cookie);JSONArray headers=req.optJSONArray("headers");if(headers!=null)for(int i=0;i<headers.length();i++){JSONArray h=headers.getJSONArray(i);String n=h.getString(0);if(allowedHeader(n))c.setRequestProperty(n,h.getString(1));}if(body!=null){if(body.length()>MAX_UPLOAD)throw new IOException("Request too large");c.setDoOutput(true);c.setFixedLengthStreamingMode(body.length());try(FileInputStream in=new FileInputStream(body);OutputStream o=c.getOutputStream()){byte[]b=new byte[65536];int n;while((n=in.read(b))!=-1)o.write(b,0,n);}}else if(!req.isNull("body")){byte[]data=Base64.decode(req.getString("body"),Base64.DEFAULT);if(data.length>MAX)throw new IOException("Request too large");c.setDoOutput(true);c.setFixedLengthStreamingMode(data.length);try(OutputStream o=c.getOutputStream()){o.write(data);}}
// getResponseCode sends the request. Set-Cookie is looked up by exact key, then
// case-insensitively, and stored before the 3xx check, so a redirect's cookies persist even though
// it throws. For 400 and up the error stream is read, and a null one gives an empty body. Only
// three response headers are returned.
int status=c.getResponseCode();List<String>cookies=c.getHeaderFields().get("Set-Cookie");if(cookies==null)for(Map.Entry<String,List<String>>h:c.getHeaderFields().entrySet())if("set-cookie".equalsIgnoreCase(h.getKey()))cookies=h.getValue();if(cookies!=null)for(String v:cookies)CookieManager.getInstance().setCookie(url,v);CookieManager.getInstance().flush();if(status>=300&&status<400)throw new IOException("Unexpected redirect");byte[]out=read(status>=400?c.getErrorStream():c.getInputStream(),MAX);JSONArray responseHeaders=new JSONArray();for(String h:Arrays.asList("Content-Type","Content-Disposition","Content-Length")){String v=c.getHeaderField(h);if(v!=null)responseHeaders.put(new JSONArray().put(h).put(v));}return new JSONObject().put("status",status).put("headers",responseHeaders).put("body",Base64.encodeToString(out,Base64.NO_WRAP));}finally{c.disconnect();}}
    /**
     * Sends stored cookies but keeps no Set-Cookie, and any status but 200 throws. A missing
     * Content-Type becomes application/octet-stream and a missing Content-Disposition an empty
     * string.
     */
    static JSONObject download(String url,String origin,File out)throws Exception{if(!AppPolicy.api(url))throw new IOException("Invalid download");HttpURLConnection c=open(url);try{c.setRequestProperty("Origin",origin);String cookie=CookieManager.getInstance().getCookie(url);if(cookie!=null)c.setRequestProperty("Cookie",cookie);if(c.getResponseCode()!=200)throw new IOException("Download failed");try(InputStream i=c.getInputStream();OutputStream o=new FileOutputStream(out)){byte[]b=new byte[65536];long total=0;int n;while((n=i.read(b))!=-1){if((total+=n)>MAX_UPLOAD)throw new IOException("Download too large");o.write(b,0,n);}}return new JSONObject().put("type",c.getContentType()==null?"application/octet-stream":c.getContentType()).put("disposition",c.getHeaderField("Content-Disposition")==null?"":c.getHeaderField("Content-Disposition"));}finally{c.disconnect();}}
    // Fetches a remote image over HTTPS, following up to five redirects by hand.
    static WebResourceResponse image(WebResourceRequest request){try{String accept=request.getRequestHeaders().get("Accept");if(!"GET".equals(request.getMethod())||accept==null||!accept.startsWith("image/"))return LocalAssets.error(403,"Images only.");String url=request.getUrl().toString();if(url.startsWith("http://"))url="https://"+url.substring(7);for(int attempt=0;attempt<=5;attempt++){HttpURLConnection c=open(url);try{c.setRequestProperty("Accept","image/avif,image/webp,image/*");int status=c.getResponseCode();if(status>=300&&status<400){String location=c.getHeaderField("Location");if(location==null)break;url=new URL(new URL(url),location).toString();continue;}String type=c.getContentType();if(status!=200||type==null||!type.toLowerCase(Locale.ROOT).matches("image/(png|jpeg|jpg|gif|webp|avif|bmp|svg\\+xml|x-icon|vnd\\.microsoft\\.icon)(;.*)?"))break;byte[]b=read(c.getInputStream(),25*1024*1024);return new WebResourceResponse(type.split(";")[0],null,200,"OK",Collections.singletonMap("Cache-Control","no-store"),new ByteArrayInputStream(b));}finally{c.disconnect();}}}catch(Exception ignored){}return LocalAssets.error(404,"Image unavailable.");}}
