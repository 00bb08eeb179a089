/*
 * Decides which URLs the app treats as its own and how they map to bundled pages. trusted is the
 * base test: HTTPS, no user info, default port, and host exactly MAIL or ME. api, id, supportURL
 * and update each call it first, and page and kind build on id. normalize rewrites sign-in,
 * support and settings URLs to one canonical form before kind classifies them. All methods are
 * static and share no state.
 */
package ro.ixdenix.xunaromail;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

public final class AppPolicy {
    /**
     * Hosts are compared with equals on URI.getHost, so a different letter case or any subdomain
     * matches neither host.
     */
    public static final String MAIL = "mail.mailsuite.example", ME = "account.mailsuite.example";
    // Sign-in style paths change the identity only when the flag says so; logout and account switches always do.
    public static boolean identityChange(String p, boolean hasAccount) { return p.equals("/api/me/security/challenge/verify") || list("/api/me/login","/api/me/qr/redeem","/api/me/signup","/api/me/verify","/api/me/recovery/reset","/api/me/security/recovery/reset").contains(p) ? hasAccount : list("/api/logout","/api/me/logout","/api/me/accounts","/api/mailboxes/switch").contains(p); }
    /**
     * Any parse failure returns false. A port of -1 means none was given, so ':8443' fails while
     * ':443' passes.
     */
    public static boolean trusted(String s){try{URI u=URI.create(s);return "https".equals(u.getScheme())&&u.getUserInfo()==null&&(u.getPort()==-1||u.getPort()==443)&&list(MAIL,ME).contains(u.getHost());}catch(Exception e){return false;}}
    /**
     * Comparing the decoded path with the raw path rejects any percent escape. The pattern allows
     * only letters, digits, '/', '_' and '-'. The query is not checked, so '/api/me/login?x=1'
     * passes.
     */
    public static boolean api(String s){if(!trusted(s))return false;URI u=URI.create(s);String p=u.getPath();return p.equals(u.getRawPath())&&p.matches("/api/[a-zA-Z0-9/_-]+")&&!p.contains("/../")&&!p.contains("/./");}
    // Maps a trusted URL to the key of its bundled page, or null.
    public static String id(String s){try{if(!trusted(s))return null;URI u=URI.create(s);String p=u.getPath(),h=u.getHost();if(h.equals(ME)&&p.equals("/"))return MAIL+"/";if(p.matches("/(login|signup|signup/code|recovery|recovery/code|recovery/reset)/?"))return MAIL+"/login/";if(h.equals(ME)&&(p.equals("/support")||p.startsWith("/support/")))return null;if(h.equals(MAIL)&&(p.equals("/")||p.matches("/(inbox|starred|snoozed|archived|sent|drafts|all-mail|trash|spam|aliases|labels/\\d+|aliases/\\d+|folders/\\d+)/?")||p.matches("/(login|signup|signup/code|recovery|recovery/code|recovery/reset)/?")))return MAIL+"/";if(h.equals(ME)&&(p.equals("/")||p.matches("/(login|signup|signup/code|recovery|recovery/code|recovery/reset)/?")))return ME+"/login/";if(h.equals(ME)&&p.matches("/settings(?:/email)?/?"))return ME+"/settings";return h+p;}catch(Exception e){return null;}}
    /**
     * page is true only for the three keys the app renders itself. id tests sign-in paths before
     * any host check, so both hosts map them to MAIL/login/. normalize moves ME sign-in paths to
     * MAIL and keeps query and fragment, so ME/signup/code?x=1 becomes MAIL/signup/code?x=1. ME
     * /settings/email collapses to ME/settings.
     */
    public static boolean page(String s){String p=id(s);return p!=null&&list(MAIL+"/",MAIL+"/login/",ME+"/settings").contains(p);}    public static String normalize(String s){if(!trusted(s))return s;URI u=URI.create(s);if(u.getHost().equals(ME)&&u.getPath().equals("/"))return "https://"+MAIL+"/";if(u.getHost().equals(ME)&&u.getPath().matches("/(login|signup|signup/code|recovery|recovery/code|recovery/reset)/?"))return "https://"+MAIL+u.getPath()+(u.getRawQuery()==null?"":"?"+u.getRawQuery())+(u.getRawFragment()==null?"":"#"+u.getRawFragment());var support=supportURL(s);if(support!=null)return support;if(u.getHost().equals(MAIL)&&u.getPath().matches("/settings/?")||u.getHost().equals(ME)&&u.getPath().matches("/settings(?:/email)?/?"))return "https://"+ME+"/settings"+(u.getRawQuery()==null?"":"?"+u.getRawQuery())+(u.getRawFragment()==null?"":"#"+u.getRawFragment());return s;}
    /**
     * Untrusted or unknown URLs give a null id and fall to 'auth', while MAIL /inbox gives 'mail'.
     */
    public static String kind(String s){var p=id(normalize(s));return ((ME+"/settings").equals(p))?"settings":(MAIL+"/").equals(p)?"mail":"auth";}
    /**
     * The query is dropped, and both matching cases return the bare ME /support URL.
     */
    public static String supportURL(String s){if(!trusted(s))return null;URI u=URI.create(s);String p=u.getPath();return ((u.getHost().equals(ME)&&(p.equals("/support")||p.startsWith("/support/")))||(u.getHost().equals(MAIL)&&p.matches("/report/?")))?"https://"+ME+"/support":null;}
    /**
     * Only ME may serve these, and the version part allows digits and dots alone.
     */
    public static boolean update(String s){return trusted(s)&&URI.create(s).getHost().equals(ME)&&URI.create(s).getPath().matches("/application/xunaromail/android/releases/XunaroMail-Android-[0-9.]+\\.apk");}
    private static List<String> list(String... a){return Arrays.asList(a);}}
