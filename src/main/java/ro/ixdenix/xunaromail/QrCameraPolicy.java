/*
 * Decides whether a WebView camera request may be granted for QR scanning on the sign-in page.
 */
package ro.ixdenix.xunaromail;

import android.webkit.PermissionRequest;

import java.net.URI;

/**
 * Allows only one video-capture resource, an origin with no path, query or fragment, the page's
 * own host, and page path /login.
 */
final class QrCameraPolicy{static boolean allowed(String origin,String page,String[]resources){if(resources==null||resources.length!=1||!PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resources[0])||!AppPolicy.trusted(origin)||!AppPolicy.trusted(page))return false;try{URI o=URI.create(origin),p=URI.create(page);String path=o.getPath();return(path.isEmpty()||"/".equals(path))&&o.getRawQuery()==null&&o.getRawFragment()==null&&o.getHost().equals(p.getHost())&&p.getPath().matches("/login/?");}catch(Exception e){return false;}}}
