/*
 * Hosts the mail web app in one WebView per page kind, and navigate switches which view is shown
 * and routes in-app links, while other links go through a confirmation dialog. Page scripts post
 * JSON messages to the XunaroNative listener. handle dispatches them by op, runs network work on a
 * four-thread pool and posts replies tagged with the request's id. Uploads arrive as base64 chunks
 * appended to a cache temp file. Downloads and saves are staged in the cache until the user picks
 * a destination in the system document picker. Camera access is granted only while the shown page
 * reports an active QR scan, and a cover view hides mail content whenever the activity is not in
 * front.
 */
package ro.ixdenix.xunaromail;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends ComponentActivity {
    /**
     * Runs fetches, upload sends, downloads and file copies off the UI thread, at most four at
     * once; onDestroy interrupts it with shutdownNow.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    /**
     * Keyed by AppPolicy.kind of the page URL, so navigate reuses the existing view for a kind
     * instead of opening a second one.
     */
    private final Map<String, WebView> views = new HashMap<>();
    /**
     * Views that invalidate kept alive only because they were the sender or the shown view;
     * navigate destroys one when the user moves away from it.
     */
    private final Set<WebView> stale = new HashSet<>();
    /**
     * Open uploads by random token, capped at four by uploadStart. The concurrent map lets
     * dropUploads remove entries while iterating without a ConcurrentModificationException. Each
     * entry's temp file is deleted when the entry is removed.
     */
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    /**
     * fileCallback waits for request 11, pendingDownload is the staged file waiting for request
     * 12, and routeId grows on each navigate so that late route answers from older navigations are
     * ignored.
     */
    private FrameLayout frame; private ValueCallback<Uri[]> fileCallback; private File pendingDownload; private LocalAssets assets; private long routeId = 0;
    /**
     * pendingCamera and cameraView hold the single camera request in flight. resumed,
     * windowFocused and leaving together decide whether the cover is shown.
     */
    private UpdateManager updater; private WebView active; private boolean resumed = false, windowFocused = false, leaving = false; private PermissionRequest pendingCamera; private WebView cameraView; private RecentsCover recentsCover;
    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity is started; the result goes to answerCamera.
     */
    private final ActivityResultLauncher<String> cameraPermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::answerCamera);
    /**
     * Clears the pending state first, so a second answer for the same request returns early. The
     * user may have switched views while the permission dialog was open, so the view, the policy
     * and the page's scanning state are all checked again before granting video capture. Any
     * failed check denies the request.
     */
    private void answerCamera(boolean granted) { PermissionRequest request = pendingCamera; WebView source = cameraView; pendingCamera = null; cameraView = null; if (request == null) return; if (granted && source == active && QrCameraPolicy.allowed(request.getOrigin().toString(), source.getUrl(), request.getResources())) source.evaluateJavascript("window.XunaroQr?.isScanning()===true",value->{if("true".equals(value)&&source==active&&!isFinishing())request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});else request.deny();});else request.deny(); }
    /**
     * Denies at once if the request is not from the shown view, another request is pending, or
     * QrCameraPolicy refuses. Otherwise it asks the page whether a scan is running. The callback
     * does nothing if the request was canceled or replaced in the meantime, and it skips the
     * system dialog when the permission is already held.
     */
    private void requestCamera(WebView source, PermissionRequest request) { if (source != active || pendingCamera != null || !QrCameraPolicy.allowed(request.getOrigin().toString(), source.getUrl(), request.getResources())) { request.deny(); return; } pendingCamera = request; cameraView = source; source.evaluateJavascript("window.XunaroQr?.isScanning()===true",value->{if(pendingCamera!=request)return;if(!"true".equals(value)||source!=active)answerCamera(false);else if(ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED)answerCamera(true);else cameraPermission.launch(Manifest.permission.CAMERA);}); }

    /**
     * The cover is added to the frame before any WebView. Insets become frame padding so views
     * stay clear of system bars, cutouts and the keyboard, using typed insets on Android R and
     * later. If LocalAssets cannot load, the method returns before any view, navigation or update
     * check.
     */
    @Override public void onCreate(Bundle state) { super.onCreate(state); getWindow().setStatusBarColor(Color.rgb(7,16,19)); getWindow().setNavigationBarColor(Color.rgb(7,16,19)); frame=new FrameLayout(this); frame.setBackgroundColor(Color.rgb(7,16,19)); setContentView(frame); recentsCover=new RecentsCover(this); frame.addView(recentsCover,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT)); frame.setOnApplyWindowInsetsListener((v,i)->{if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){Insets s=i.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout()|WindowInsets.Type.ime());v.setPadding(s.left,s.top,s.right,s.bottom);}else v.setPadding(i.getSystemWindowInsetLeft(),i.getSystemWindowInsetTop(),i.getSystemWindowInsetRight(),i.getSystemWindowInsetBottom());return i;}); try{assets=new LocalAssets(this);}catch(Exception error){fatal("The application files could not be loaded.");return;} getOnBackPressedDispatcher().addCallback(this,new OnBackPressedCallback(true){@Override public void handleOnBackPressed(){handleBack();}}); CookieManager.getInstance().setAcceptCookie(true); updater=new UpdateManager(this,pool); navigate("https://"+AppPolicy.MAIL+"/"); updater.check(); }

    /**
     * The dialog cannot be dismissed; its only button finishes the activity.
     */
    private void fatal(String message){new AlertDialog.Builder(this).setMessage(message).setPositiveButton("Close",(d,w)->finish()).setCancelable(false).show();}
    // While the activity is not in the foreground, the mail content is hidden behind the cover.
    private void updateRecentsCover(){if(frame==null||recentsCover==null)return;boolean visible=resumed&&windowFocused&&!leaving;int activeVisibility=visible?View.VISIBLE:View.INVISIBLE;for(WebView view:views.values())view.setVisibility(view==active?activeVisibility:View.GONE);recentsCover.setVisibility(visible?View.GONE:View.VISIBLE);if(!visible){recentsCover.bringToFront();recentsCover.invalidate();}}
    /**
     * Focus is lost, for example, when an overlay covers the window, so the cover shows even while
     * the activity is still resumed.
     */
    @Override public void onWindowFocusChanged(boolean focused){super.onWindowFocusChanged(focused);windowFocused=focused;updateRecentsCover();}
    /**
     * Called just before onPause when the user leaves, so the cover goes up as early as possible;
     * onResume clears the flag.
     */
    @Override protected void onUserLeaveHint(){leaving=true;updateRecentsCover();super.onUserLeaveHint();}

    /**
     * Builds a view with scripts and DOM storage on, file and content access off, and mixed
     * content refused, then attaches the bridge, the clients and the download listener. Without
     * web message listener support, the method shows the fatal dialog and returns a bare view that
     * is never added to the frame.
     */
    private WebView create() {
        WebView web = new WebView(this); web.setBackgroundColor(Color.rgb(7,16,19));
        // Supporting multiple windows makes new-window links reach onCreateWindow, where they are
        // sent to external instead of opening.
        WebSettings s = web.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setAllowFileAccess(false); s.setAllowContentAccess(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); s.setSupportMultipleWindows(true); s.setJavaScriptCanOpenWindowsAutomatically(false); s.setMediaPlaybackRequiresUserGesture(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false); WebView.setWebContentsDebuggingEnabled(false);
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) { fatal("Update Android System WebView to use Xunaro Mail."); return web; }
        // Messages are accepted only from the two https origins, and the handler also requires the
        // main frame and an origin AppPolicy.trusted accepts. Any exception from handle becomes a
        // generic error reply for the same id; if the message itself is not JSON, no reply is
        // sent.
        WebViewCompat.addWebMessageListener(web, "XunaroNative", new HashSet<>(Arrays.asList("https://"+AppPolicy.MAIL, "https://"+AppPolicy.ME)), (view, message, source, main, reply) -> {
            if (!main || !AppPolicy.trusted(source.toString() + "/")) return; try { handle(view, new JSONObject(message.getData()), source.toString(), reply); } catch (Exception error) { try { answer(reply, new JSONObject(message.getData()).optString("id"), new JSONObject().put("error", "Could not complete the request. Please try again.")); } catch (Exception ignored) {} }
        });
        web.setWebViewClient(new WebViewClient() {
            // A new page load leaves the old page's open uploads behind, so they are dropped.
            @Override public void onPageStarted(WebView view, String url, android.graphics.Bitmap icon) { dropUploads(view); }
            // GET requests for URLs that LocalAssets holds are served from it. Everything else
            // gets whatever NetworkClient.image returns, and a null response lets the WebView load
            // the request itself.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) { String url = request.getUrl().toString(); if ("GET".equals(request.getMethod()) && assets.has(url)) return assets.response(url); return NetworkClient.image(request); }
            // Subframe loads go ahead, and main-frame loads from a hidden view are blocked. App
            // pages go through navigate, and API paths such as /api/attachments/42 or
            // /api/messages/7/download are downloaded. Anything else goes to external. Every
            // main-frame load returns true, so the WebView never loads it directly.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { if (!request.isForMainFrame()) return false; if (view != active) return true; String url = AppPolicy.normalize(request.getUrl().toString()); if (AppPolicy.page(url)) { navigate(url); return true; } if (AppPolicy.api(url) && request.getUrl().getPath().matches("/api/(attachments/\\d+|messages/\\d+/download)")) { download(url, view.getUrl()); return true; } external(url); return true; }
            // Returning true keeps the app process alive after the renderer dies. The dead view
            // leaves views, so navigate builds a fresh one for its kind, reopening its URL if it
            // was an app page or the login page otherwise.
            @Override public boolean onRenderProcessGone(WebView failed, RenderProcessGoneDetail detail) { String url = failed.getUrl(); views.values().remove(failed); frame.removeView(failed); dropUploads(failed); failed.destroy(); if (active == failed) { active = null; navigate(AppPolicy.page(url) ? url : "https://"+AppPolicy.MAIL+"/login/?next=mail"); } return true; }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams parameters) { if (fileCallback != null) fileCallback.onReceiveValue(null); fileCallback = callback; Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"); String[] types = parameters.getAcceptTypes(); if (types.length > 0 && !types[0].isEmpty()) intent.putExtra(Intent.EXTRA_MIME_TYPES, types); intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, parameters.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE); try { startActivityForResult(intent, 11); } catch (Exception error) { fileCallback = null; callback.onReceiveValue(null); } return true; }
            // Only windows opened by a user gesture are considered, and the link under the touch
            // goes to external. Returning false means no new window is ever created.
            @Override public boolean onCreateWindow(WebView view, boolean dialog, boolean user, Message message) { if (!user) return false; String url = view.getHitTestResult().getExtra(); if (url != null) external(url); return false; }
            // Runs requestCamera on the UI thread, where the other camera state changes are made.
            @Override public void onPermissionRequest(PermissionRequest request) { runOnUiThread(() -> requestCamera(web, request)); }
            // Forgets the request only if it is still the pending one; any later callback for it
            // then sees a mismatch and does nothing.
            @Override public void onPermissionRequestCanceled(PermissionRequest request) { runOnUiThread(() -> { if (pendingCamera == request) { pendingCamera = null; cameraView = null; } }); }
        });
        // API URLs are downloaded natively with this view's page as the sender, and all others go
        // to external.
        web.setDownloadListener((url, agent, disposition, type, length) -> { if (AppPolicy.api(url)) download(url, web.getUrl()); else external(url); });
        frame.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); return web;
    }

    /**
     * Stamps the id so the page can match the reply to its request, then posts on the UI thread,
     * so pool threads can call this too. If posting fails, the page gets no reply.
     */
    private void answer(JavaScriptReplyProxy proxy, String id, JSONObject value) { try { value.put("id", id); runOnUiThread(() -> { try { if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) proxy.postMessage(value.toString()); } catch (Exception ignored) {} }); } catch (Exception ignored) {} }
    /**
     * uploadStart takes only POSTs to API URLs. Later upload ops must come from the same view and
     * origin. A chunk may hold up to 1,048,576 base64 characters, and bad base64 or a total above
     * MAX_UPLOAD drops the upload. uploadSend removes the token first so no chunk can follow, and
     * deletes the file after sending. A failed fetch replies with a synthetic 503 JSON response.
     * save accepts up to 29,360,128 characters, copy ignores text over 10,000 characters, and
     * routeResult loads the URL only for the current routeId when the page left the route
     * unhandled.
     */
    private void handle(WebView view, JSONObject request, String origin, JavaScriptReplyProxy proxy) throws Exception { String operation = request.optString("op"), id = request.optString("id"); if (operation.equals("uploadStart")) { if (!AppPolicy.api(request.optString("url")) || !request.optString("method").equals("POST") || uploads.size() >= 4) throw new IOException("Invalid upload"); String token = UUID.randomUUID().toString(); File file = File.createTempFile("mail-upload-", ".tmp", getCacheDir()); uploads.put(token, new Upload(file, view, origin, request)); answer(proxy, id, new JSONObject().put("token", token)); return; } if (operation.startsWith("upload")) { String token = request.optString("token"); Upload upload = uploads.get(token); if (upload == null || upload.view != view || !upload.origin.equals(origin)) throw new IOException("Invalid upload"); if (operation.equals("uploadCancel")) { uploads.remove(token); upload.file.delete(); answer(proxy, id, new JSONObject()); return; } if (operation.equals("uploadChunk")) { String data = request.optString("body"); if (data.length() > 1048576) throw new IOException("Chunk too large"); byte[] bytes; try { bytes = Base64.decode(data, Base64.DEFAULT); } catch (IllegalArgumentException error) { uploads.remove(token); upload.file.delete(); throw error; } upload.size += bytes.length; if (upload.size > NetworkClient.MAX_UPLOAD) { uploads.remove(token); upload.file.delete(); throw new IOException("Request too large"); } try (OutputStream output = new FileOutputStream(upload.file, true)) { output.write(bytes); } answer(proxy, id, new JSONObject()); return; } if (operation.equals("uploadSend")) { uploads.remove(token); pool.execute(() -> { try { JSONObject result = NetworkClient.fetch(upload.request, origin, upload.file); invalidateAfter(view, upload.request, result); answer(proxy, id, result); } catch (Exception error) { try { answer(proxy, id, new JSONObject().put("error", "Could not connect. Check your internet connection and try again.")); } catch (Exception ignored) {} } finally { upload.file.delete(); } }); return; } } if (operation.equals("fetch")) { pool.execute(() -> { try { JSONObject result = NetworkClient.fetch(request, origin); invalidateAfter(view, request, result); answer(proxy, id, result); } catch (Exception error) { try { answer(proxy, id, new JSONObject().put("status", 503).put("headers", new JSONArray().put(new JSONArray().put("Content-Type").put("application/json"))).put("body", Base64.encodeToString(("{\"error\":\"Could not connect. Check your internet connection and try again.\"}").getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP))); } catch (Exception ignored) {} } }); } else if (operation.equals("save")) { String data=request.optString("body"); if(data.length()>28*1024*1024)throw new IOException("File too large"); File staged=File.createTempFile("mail-export-",".tmp",getCacheDir()); try(OutputStream output=new FileOutputStream(staged)){output.write(Base64.decode(data,Base64.DEFAULT));}catch(Exception error){staged.delete();throw error;} saveFile(staged,request.optString("type","application/octet-stream"),request.optString("name","download")); answer(proxy,id,new JSONObject()); } else if (operation.equals("copy")) { String text=request.optString("text"); if(text.length()<=10000)((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("",text)); answer(proxy,id,new JSONObject()); } else if (operation.equals("external")) { external(request.optString("url")); answer(proxy, id, new JSONObject()); } else if (operation.equals("routeResult")) { if(request.optLong("routeId")==routeId&&active==view&&!request.optBoolean("handled")){String route=AppPolicy.normalize(request.optString("url"));if(AppPolicy.page(route))view.loadUrl(route);} answer(proxy,id,new JSONObject()); } }
    /**
     * Only successful POSTs (status below 300) whose path matches either identityChange form can
     * invalidate views. The decoded body's "account" field then selects which form must match; a
     * body that is empty or not JSON has none.
     */
    private void invalidateAfter(WebView sender, JSONObject request, JSONObject response) throws Exception { if (!request.optString("method").equals("POST") || response.getInt("status") >= 300) return; String path = Uri.parse(request.getString("url")).getPath(); if (!AppPolicy.identityChange(path,false) && !AppPolicy.identityChange(path,true)) return; JSONObject body; try { body = new JSONObject(new String(Base64.decode(response.optString("body"),Base64.DEFAULT),StandardCharsets.UTF_8)); } catch (Exception error) { body = new JSONObject(); } if (AppPolicy.identityChange(path,body.optJSONObject("account")!=null)) runOnUiThread(() -> invalidate(sender)); }

    /**
     * The sender is kept alive while its reply is delivered, and the shown view while it is shown,
     * but both are marked stale, so they are destroyed when the user next navigates away from them.
     * All other views are destroyed now. The loop iterates over a copy because it removes entries
     * from views.
     */
    private void invalidate(WebView exceptFor){for(WebView view:new ArrayList<>(views.values()))if(view==exceptFor||view==active)stale.add(view);else{stale.remove(view);views.values().remove(view);frame.removeView(view);dropUploads(view);view.destroy();}}
    // The open uploads of a view whose page is gone are dropped with their temp files.
    private void dropUploads(WebView view){for(Map.Entry<String,Upload> entry:uploads.entrySet())if(entry.getValue().view==view&&uploads.remove(entry.getKey(),entry.getValue()))entry.getValue().file.delete();}

    private void navigate(String url) {
        // Support URLs are opened through external even when they would pass as app pages.
        if(AppPolicy.supportURL(url)!=null){external(url);return;}
        // URLs that are not app pages after normalizing are ignored silently. Incrementing routeId
        // makes any route answer still pending for an earlier navigation stale.
        String normalized=AppPolicy.normalize(url);if(!AppPolicy.page(normalized))return;routeId++;String current=AppPolicy.kind(normalized);WebView previous=active;WebView target=views.get(current);boolean created=target==null;if(created){target=create();views.put(current,target);}
        // Leaving a view that invalidate marked stale destroys it here, together with its uploads.
        active=target;for(WebView view:views.values())view.setVisibility(view==target?View.VISIBLE:View.GONE);target.bringToFront();if(previous!=null&&previous!=target&&stale.remove(previous)){views.values().remove(previous);frame.removeView(previous);dropUploads(previous);previous.destroy();}
        // A new view loads the URL directly. An existing one is first asked to route in-page with
        // this routeId, and the page later reports back through routeResult. If the route function
        // is missing, the script yields false, and the full load happens only if no newer
        // navigation occurred and the view is still shown.
        if(created)target.loadUrl(normalized);else{long expected=routeId;WebView shown=target;shown.evaluateJavascript("window.XunaroMobileRoute? (window.XunaroMobileRoute("+JSONObject.quote(normalized)+","+expected+"),true):false",value->{if("false".equals(value)&&routeId==expected&&active==shown)shown.loadUrl(normalized);});}
        updateRecentsCover();
    }

    /**
     * Only https, http and mailto links are offered, in a dialog that shows the raw URL; other
     * schemes are dropped without notice, and launch failures are ignored.
     */
    private void external(String url){try{String support=AppPolicy.supportURL(url);if(support!=null)startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(support)));else{Uri parsed=Uri.parse(url);if(Arrays.asList("https","http","mailto").contains(parsed.getScheme()))new AlertDialog.Builder(this).setMessage(url).setPositiveButton("Open",(d,w)->{try{startActivity(new Intent(Intent.ACTION_VIEW,parsed));}catch(Exception ignored){}}).setNegativeButton("Cancel",null).show();}}catch(Exception ignored){}}

    private void download(String url, String sender) {
        if (!AppPolicy.api(url)) return; pool.execute(() -> {
            // The origin given to NetworkClient is the sender page's scheme and host when it is
            // trusted, and the mail host otherwise. The type loses its parameters, so
            // "application/pdf; charset=binary" becomes application/pdf. filename="a.pdf" gives
            // a.pdf, but filename*=UTF-8''b%20c.pdf overrides it as "b c.pdf". Slashes and
            // backslashes become underscores, and the name defaults to "attachment".
            File file = null; try { file = File.createTempFile("mail-download-", ".tmp", getCacheDir()); JSONObject result = NetworkClient.download(url, AppPolicy.trusted(sender) ? new URI(sender).getScheme() + "://" + new URI(sender).getHost() : "https://"+AppPolicy.MAIL, file); String type = result.getString("type").split(";")[0]; Matcher named = Pattern.compile("filename=\"?([^\";]+)").matcher(result.getString("disposition")); String name=named.find()?named.group(1).replaceAll("[/\\\\]","_"):"attachment"; Matcher extended=Pattern.compile("filename\\*=UTF-8''([^;]+)",Pattern.CASE_INSENSITIVE).matcher(result.getString("disposition")); if(extended.find())name=URLDecoder.decode(extended.group(1),"UTF-8").replaceAll("[/\\\\]","_");
                // The temp file now belongs to saveFile; on any failure above, it is deleted and a
                // toast is shown instead.
                File saved=file; String finalName=name; runOnUiThread(()->saveFile(saved,type,finalName));
            } catch (Exception error) { if(file!=null)file.delete(); runOnUiThread(()->Toast.makeText(MainActivity.this,"Could not download attachment.",Toast.LENGTH_LONG).show()); }
        });
    }

    /**
     * Only one staged file waits for the picker at a time, so a newer save deletes the older one.
     */
    private void saveFile(File source,String type,String name){if(pendingDownload!=null)pendingDownload.delete();pendingDownload=source;startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(type).putExtra(Intent.EXTRA_TITLE,name),12);}

    /**
     * Multiple picks come back in ClipData and a single pick in getData. A cancel or empty result
     * sends null, which tells the WebView the choice was canceled.
     */
    @Override protected void onActivityResult(int code, int result, Intent data) { super.onActivityResult(code, result, data); if (code == 11 && fileCallback != null) { Uri[] uris = null; if (result == RESULT_OK && data != null) { if (data.getClipData() != null) { uris = new Uri[data.getClipData().getItemCount()]; for (int i = 0; i < uris.length; i++) uris[i] = data.getClipData().getItemAt(i).getUri(); } else if (data.getData() != null) uris = new Uri[]{data.getData()}; } fileCallback.onReceiveValue(uris); fileCallback = null; }
        // The staged file is taken over and then deleted in every case: at once on cancel,
        // otherwise after the copy to the chosen document in 64 KiB blocks on the pool. A null
        // output stream writes nothing.
        if(code==12&&pendingDownload!=null){File source=pendingDownload;pendingDownload=null;if(result!=RESULT_OK||data==null||data.getData()==null){source.delete();return;}Uri target=data.getData();pool.execute(()->{try(InputStream input=new FileInputStream(source);OutputStream output=getContentResolver().openOutputStream(target)){if(output!=null){byte[] buffer=new byte[65536];int read;while((read=input.read(buffer))!=-1)output.write(buffer,0,read);}}catch(Exception error){runOnUiThread(()->Toast.makeText(MainActivity.this,"Could not save attachment.",Toast.LENGTH_LONG).show());}finally{source.delete();}});}
    }

    /**
     * Back closes the first thing it can: open overlay panels through an Escape key event, then
     * the reading view, then settings by returning to the mail root, then WebView history. With
     * nothing left to close, the task moves to the back instead of finishing.
     */
    private void handleBack(){if(active!=null)active.evaluateJavascript("(()=>{const overlays=[...document.querySelectorAll('.mail-search-panel,.mail-notification-panel,.network-account-overlay')].filter(e=>!e.hidden);if(overlays.length){document.dispatchEvent(new KeyboardEvent('keydown',{key:'Escape'}));return true;}const close=document.getElementById('read-back');if(close&&!document.getElementById('read-view').hidden){close.click();return true;}return false;})()",value->{if("true".equals(value))return;if("settings".equals(AppPolicy.kind(active.getUrl())))navigate("https://"+AppPolicy.MAIL+"/");else if(active.canGoBack())active.goBack();else moveTaskToBack(true);});else moveTaskToBack(true);}
    /**
     * Scanners are left open while a camera request is pending, since the permission dialog itself
     * pauses the activity. The page is asked to save its state, and cookies are flushed to
     * storage.
     */
    @Override protected void onPause(){resumed=false;updateRecentsCover();if(pendingCamera==null)for(WebView view:views.values())view.evaluateJavascript("window.XunaroQr?.closeScanner();",null);if(active!=null)active.evaluateJavascript("window.xunaroDesktopSave?.();",null);CookieManager.getInstance().flush();super.onPause();}
    /**
     * Clears the leave flag so the cover can drop once focus returns, then resumes any pending
     * update install.
     */
    @Override protected void onResume(){super.onResume();resumed=true;leaving=false;updateRecentsCover();if(updater!=null)updater.resumeInstall();}
    /**
     * Once the activity is no longer visible, any pending camera request is denied and every view
     * closes its scanner.
     */
    @Override protected void onStop(){resumed=false;updateRecentsCover();if(pendingCamera!=null)answerCamera(false);for(WebView view:views.values())view.evaluateJavascript("window.XunaroQr?.closeScanner();",null);super.onStop();}
    /**
     * Deletes every temp file still owned here and interrupts running pool work; copies or
     * downloads that are cut off delete their own files in their finally or catch blocks.
     */
    @Override protected void onDestroy(){if(pendingCamera!=null)answerCamera(false);for(WebView view:views.values())view.destroy();views.clear();for(Upload upload:uploads.values())upload.file.delete();uploads.clear();if(pendingDownload!=null)pendingDownload.delete();pool.shutdownNow();super.onDestroy();}

    /**
     * size holds the decoded bytes received so far and is compared with NetworkClient.MAX_UPLOAD
     * after each chunk.
     */
    private static final class Upload { final File file; final WebView view; final String origin; final JSONObject request; long size; Upload(File file,WebView view,String origin,JSONObject request){this.file=file;this.view=view;this.origin=origin;this.request=request;}}
}
