/*
 * Collects device, app and page details into static fields and posts each page view as a
 * URL-encoded form on a background thread. getInstance clears the per-hit fields and, on its first
 * call only, fills the device fields. trackActivity then updates the visit timestamps and counters
 * kept through LongPrefs, derives the page path, screen size and orientation, and calls
 * sendRequest. sendRequest copies every field into locals and clears them before starting the
 * thread, so each hit carries only values set since the previous one. All state is static and
 * shared, so setPath must come after getInstance and before trackActivity, because getInstance
 * clears pageUrl.
 */
package app.analytics.pageview;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class PageTracker {

   /**
    * When true, each completed request logs its parameters and response body, and each failure
    * logs its message; otherwise failures are silent.
    */
   public static boolean debugEnabled = false;
   private static String jid = "";
   private static String memberId = "";
   private static String joinDate = "";
   private static String secretKey = "";
   private static String crossLink = "";
   private static String crossIndex = "";
   private static String mediaName = "";
   private static String mediaType = "";
   private static long mediaPlayTime = 0;
   private static String acquisitionName = "";
   private static String campaignName = "";
   private static String campaignValue = "";
   private static String errorMessage = "";
   private static double latitude = 0;
   private static double longitude = 0;
   private static String locationLabel = "";
   private static String modelName = "";
   private static String orderNo = "";
   /**
    * Created lazily by getInstance; a non-null value means the device fields below were already
    * filled and are not recomputed.
    */
   private static PageTracker instance;
   private static String gCode = "";
   private static String sdkVersion = "1.0";
   private static String uniqueId = "";
   private static String deviceModel = "";
   private static String osVersion = "";
   private static String appVersion = "";
   private static String timeZone = "";
   private static String language = "";
   private static String region = "";
   /**
    * Epoch millis at which the current visit began; 0 means no visit is open, which makes
    * updateSession start one and bump the stored visit count.
    */
   private static long visitStartTime = 0;
   private static String pageUrl = "";
   private static String sessionStamp = "";
   private static String visitStamp = "";
   private static String screenSize = "";
   private static int orientation = 0;
   /**
    * Epoch millis of the last tracked activity; starting at 0 guarantees the first updateSession
    * sees an elapsed time above sessionTimeout and opens a visit.
    */
   private static long lastTouchTime = 0;
   /**
    * Copied from lastTouchTime only when secretKey is non-empty; resetState sets it back to 0.
    */
   private static long sessionStart = 0;
   // session timeout in seconds
   private static long sessionTimeout = 3600;
   private static String gameName = "";
   private static int payState = 0;
   private static int trackType = 0;
   private static int age = 0;
   private static String gender = "";
   private static String marriage = "";

   private PageTracker() {

   }

   /**
    * Clears the per-hit fields to their empty defaults. It leaves the device fields (gCode,
    * uniqueId, deviceModel, osVersion, appVersion, timeZone, language, region) and the visit
    * timers visitStartTime and lastTouchTime untouched, so those persist across hits.
    */
   public static void resetState() {
      pageUrl = "";
      sessionStamp = "";
      visitStamp = "";
      screenSize = "";
      orientation = 0;
      sessionStart = 0;
      gameName = "";
      payState = 0;
      trackType = 0;
      age = 0;
      gender = "";
      marriage = "";
      jid = "";
      memberId = "";
      joinDate = "";
      secretKey = "";
      crossLink = "";
      crossIndex = "";
      mediaName = "";
      mediaType = "";
      mediaPlayTime = 0;
      acquisitionName = "";
      campaignName = "";
      campaignValue = "";
      errorMessage = "";
      latitude = 0;
      longitude = 0;
      locationLabel = "";
      modelName = "";
      orderNo = "";
   }

   public static PageTracker getInstance(Context context) {

      // Runs on every call, not only the first, so any per-hit value set before calling
      // getInstance is discarded.
      resetState();

      try {

         if (instance == null) {
            instance = new PageTracker();

            try {
               // A missing meta-data bundle or key ends in the catch or yields null, and only the
               // exception path forces gCode to "".
               ApplicationInfo ai = context
                     .getPackageManager()
                     .getApplicationInfo(context.getPackageName(),
                           PackageManager.GET_META_DATA);
               gCode = (String) ai.metaData.get("ACECOUNTER_GCODE");
            } catch (Exception e) {
               gCode = "";
            }

            TelephonyManager telephonyManager = (TelephonyManager) context
                  .getSystemService(Context.TELEPHONY_SERVICE);
            String uid = "";
            try {
               // If the device id cannot be read, uid stays "" and the hash then rests on the
               // Android ID alone.
               uid = telephonyManager.getDeviceId();
            } catch (Exception e) {
               uid = "";
            }
            String androidId = android.provider.Settings.System.getString(
                  context.getContentResolver(),
                  android.provider.Settings.Secure.ANDROID_ID);
            // The Android ID is appended after the device id, so uid is the concatenation of both,
            // or just one of them when the other is missing.
            if (androidId != null)
               uid += androidId;
            // unique id is the hex MD5 of device id + android id
            byte[] digest;
            MessageDigest md5 = null;
            try {
               md5 = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException ex) {
               ;
            }
            // Hashes uid.length() bytes of the platform-default encoding of uid.
            md5.update(uid.getBytes(), 0, uid.length());
            digest = md5.digest();
            // Each digest byte becomes two lowercase hex digits: 0x0A is masked to 10, is at most
            // 0x0F and so gets a leading "0", giving "0a"; 0xAB gives "ab". An MD5 digest is 16
            // bytes, so uniqueId ends up 32 characters.
            for (int i = 0; i < digest.length; i++) {
               if (i < 64) {
                  int unsignedByte = digest[i] & 0xFF;
                  if (unsignedByte <= 0x0F) {
                     uniqueId += "0";
                  }
                  uniqueId += Integer.toHexString(unsignedByte);
               } else {
                  break;
               }
            }

            deviceModel = Build.MODEL;
            // Takes the text after ":" in the fourth "/" segment of the build fingerprint. For a
            // fingerprint shaped like "a/b/c:4.4/d/e:user/f", segment 3 is "d", which has no ":",
            // so indexing throws and the fallback below reads segment 2, "c:4.4", giving "Android
            // 4.4".
            try {
               osVersion = "Android "
                     + Build.FINGERPRINT.split("/")[3].split(":")[1];
            } catch (Exception e1) {
               try {
                  osVersion = "Android "
                        + Build.FINGERPRINT.split("/")[2].split(":")[1];
               } catch (Exception e2) {
                  osVersion = "Android Unknown";
               }
            }
            // On failure appVersion keeps its previous value, "" on first use; the integer version
            // code is sent, not the version name.
            try {
               PackageInfo pinfo = context.getPackageManager().getPackageInfo(
                     context.getPackageName(), 0);
               appVersion = String.valueOf(pinfo.versionCode);
            } catch (Exception e) {
               ;
            }
            // Whole hours of the default zone's raw offset, without daylight saving. Integer
            // division truncates toward zero, so 32400000 ms gives "9", -18000000 ms gives "-5",
            // and 19800000 ms (5.5 h) gives "5".
            timeZone = ""
                  + (TimeZone.getDefault().getRawOffset() / 1000 / 60 / 60);
            // The full locale string, language plus country, while region holds the country code
            // alone.
            language = Locale.getDefault().toString();
            region = Locale.getDefault().getCountry();
         }

      } catch (Exception e) {
         ;
      }
      return instance;
   }

   /**
    * Snapshots all fields synchronously, then does the network work off the calling thread, so it
    * never blocks the UI. The result of the post is used for nothing except the debug log.
    */
   private void sendRequest() {

      // read and cleared on the caller's thread, so that the next hit's state is its own
      String mid = gCode;
      String sv = sdkVersion;
      String url = pageUrl;
      String gname = gameName;
      String uqid = uniqueId;
      String st = sessionStamp;
      String vt = visitStamp;
      String dev = deviceModel;
      String os = osVersion;
      String dim = screenSize;
      int cd = orientation;
      int pay = payState;
      String av = appVersion;
      // Returns the offset cached in getInstance, not one recomputed per hit.
      String tz = getTimeZone();
      String ul = language;
      String bz = region;
      int tp = trackType;
      int age2 = age;
      String gd = gender;
      String mr = marriage;
      String jid2 = jid;
      String memberId2 = memberId;
      String jin = joinDate;
      String skey = secretKey;
      String xlnk = crossLink;
      String xidx = crossIndex;
      String mname = mediaName;
      String mtype = mediaType;
      long mplay = mediaPlayTime;
      String acqn = acquisitionName;
      String cname = campaignName;
      String cval = campaignValue;
      String emsg = errorMessage;
      double lati = latitude;
      double longi = longitude;
      String ll = locationLabel;
      String md = modelName;
      String ono = orderNo;
      resetState();

      Thread thread = new Thread() {
         public void run() {
            DefaultHttpClient client = null;
            try {

               // A system property can override the endpoint; otherwise the built-in default is
               // used.
               String address = System.getProperty("pagetracker.address", "http://gmb.acecounter.com/mag/");
               HttpParams params = new BasicHttpParams();
               // Both connect and read time out after 10 seconds; a timeout lands in the catch
               // below and the hit is dropped without a retry.
               HttpConnectionParams.setConnectionTimeout(params, 10000);
               HttpConnectionParams.setSoTimeout(params, 10000);
               client = new DefaultHttpClient(params);
               HttpPost request = new HttpPost(address);

               List<NameValuePair> params2 = new ArrayList<NameValuePair>();
               // These parameters are sent on every hit, even when empty.
               params2.add(new BasicNameValuePair("mid", mid));
               params2.add(new BasicNameValuePair("sv", sv));
               params2.add(new BasicNameValuePair("url", url));
               params2.add(new BasicNameValuePair("gname", gname));
               params2.add(new BasicNameValuePair("uqid", uqid));
               params2.add(new BasicNameValuePair("st", st));
               params2.add(new BasicNameValuePair("vt", vt));
               params2.add(new BasicNameValuePair("dev", dev));
               params2.add(new BasicNameValuePair("os", os));
               params2.add(new BasicNameValuePair("dim", dim));
               params2.add(new BasicNameValuePair("cd", cd + ""));
               params2.add(new BasicNameValuePair("pay", pay + ""));
               params2.add(new BasicNameValuePair("av", av));
               params2.add(new BasicNameValuePair("tz", tz));
               params2.add(new BasicNameValuePair("ul", ul));
               params2.add(new BasicNameValuePair("bz", bz));
               params2.add(new BasicNameValuePair("tp", tp + ""));
               // The optional fields below are sent only when set: strings when non-null and
               // non-empty, numbers when strictly positive. A latitude or longitude that is zero
               // or negative is therefore omitted.
               if (age2 > 0) {
                  params2.add(new BasicNameValuePair("age", age2 + ""));
               }
               if (gd != null && gd.equals("") == false) {
                  params2.add(new BasicNameValuePair("gd", gd));
               }
               if (mr != null && mr.equals("") == false) {
                  params2.add(new BasicNameValuePair("mr", mr));
               }
               if (jid2 != null && jid2.equals("") == false) {
                  params2.add(new BasicNameValuePair("jid", jid2));
               }
               if (memberId2 != null && memberId2.equals("") == false) {
                  params2.add(new BasicNameValuePair("id", memberId2));
               }
               if (jin != null && jin.equals("") == false) {
                  params2.add(new BasicNameValuePair("jin", jin));
               }
               if (skey != null && skey.equals("") == false) {
                  params2.add(new BasicNameValuePair("skey", skey));
               }
               if (xlnk != null && xlnk.equals("") == false) {
                  params2.add(new BasicNameValuePair("xlnk", xlnk));
               }
               if (xidx != null && xidx.equals("") == false) {
                  params2.add(new BasicNameValuePair("xidx", xidx));
               }
               if (mname != null && mname.equals("") == false) {
                  params2.add(new BasicNameValuePair("mname", mname));
               }
               if (mtype != null && mtype.equals("") == false) {
                  params2.add(new BasicNameValuePair("mtype", mtype));
               }
               if (mplay > 0) {
                  params2.add(new BasicNameValuePair("mplay", mplay + ""));
               }
               if (acqn != null && acqn.equals("") == false) {
                  params2.add(new BasicNameValuePair("acqn", acqn));
               }
               if (cname != null && cname.equals("") == false) {
                  params2.add(new BasicNameValuePair("cname", cname));
               }
               if (cval != null && cval.equals("") == false) {
                  params2.add(new BasicNameValuePair("cval", cval));
               }
               if (emsg != null && emsg.equals("") == false) {
                  params2.add(new BasicNameValuePair("emsg", emsg));
               }
               if (lati > 0) {
                  params2.add(new BasicNameValuePair("lati", lati + ""));
               }
               if (longi > 0) {
                  params2.add(new BasicNameValuePair("longi", longi + ""));
               }
               if (ll != null && ll.equals("") == false) {
                  params2.add(new BasicNameValuePair("ll", ll));
               }
               if (md != null && md.equals("") == false) {
                  params2.add(new BasicNameValuePair("md", md));
               }
               if (ono != null && ono.equals("") == false) {
                  params2.add(new BasicNameValuePair("ono", ono));
               }
               // A fixed marker added to every request after all other fields.
               params2.add(new BasicNameValuePair("smt", "2"));

               request.setEntity(new UrlEncodedFormEntity(params2, "UTF-8"));
               HttpResponse response = client.execute(request);

               // The body is read in full with the default charset, and each line gets a trailing
               // "\n"; it serves only the debug log below.
               InputStream content = response.getEntity().getContent();
               BufferedReader reader = new BufferedReader(
                     new InputStreamReader(content));
               String line = "";
               String responseValue = "";
               while ((line = reader.readLine()) != null) {
                  responseValue += line + "\n";
               }
               reader.close();
               content.close();
               if (debugEnabled) {
                  final String LINEBREAK = "\n ";
                  String log = LINEBREAK + "mid: " + mid
                        + LINEBREAK + "sv: " + sv
                        + LINEBREAK + "url: " + url
                        + LINEBREAK + "gname: " + gname
                        + LINEBREAK + "uqid: " + uqid
                        + LINEBREAK + "st: " + st
                        + LINEBREAK + "vt: " + vt
                        + LINEBREAK + "dev: " + dev
                        + LINEBREAK + "os: " + os
                        + LINEBREAK + "dim: " + dim
                        + LINEBREAK + "cd: " + cd
                        + LINEBREAK + "pay: " + pay
                        + LINEBREAK + "av: " + av
                        + LINEBREAK + "tz: " + tz
                        + LINEBREAK + "ul: " + ul
                        + LINEBREAK + "bz: " + bz
                        + LINEBREAK + "tp: " + tp
                        + LINEBREAK + "age: " + age2
                        + LINEBREAK + "gender: " + gd
                        + LINEBREAK + "marry: " + mr
                        + LINEBREAK + "jid: " + jid2
                        + LINEBREAK + "member_key: " + memberId2
                        + LINEBREAK + "join: " + jin
                        + LINEBREAK + "skey: " + skey
                        + LINEBREAK + "xlnk: " + xlnk
                        + LINEBREAK + "xidx: " + xidx
                        + LINEBREAK + "mname: " + mname
                        + LINEBREAK + "mtype: " + mtype
                        + LINEBREAK + "mplay: " + mplay
                        + LINEBREAK + "acqn: " + acqn
                        + LINEBREAK + "cname: " + cname
                        + LINEBREAK + "cval: " + cval
                        + LINEBREAK + "emsg: " + emsg
                        + LINEBREAK + "lati: " + lati
                        + LINEBREAK + "longi: " + longi
                        + LINEBREAK + "ll: " + ll
                        + LINEBREAK + "md: " + md
                        + LINEBREAK + "ono: " + ono;

                  Log.d("AceCounterLogging", log);
                  Log.d("AceCounterLoggingResult", responseValue);
               }
            } catch (Exception e) {
               // A null exception message is reported as a generic network error, so debug logging
               // still shows that a hit failed.
               if (debugEnabled) {
                  if (e.getMessage() == null) {
                     Log.e("AceCounterLogging ERROR", "NETWORK ERROR");
                  } else {
                     Log.e("AceCounterLogging ERROR", e.getMessage());
                  }
               }
            } finally {
               // Releases the client's connections whether the post succeeded or failed; the
               // client stays null if setup failed before construction.
               if (client != null) {
                  client.getConnectionManager().shutdown();
               }
            }
         }
      };
      thread.start();
   }

   private void updateSession(Context context) {
      // a new visit starts after sessionTimeout seconds of inactivity
      if ((System.currentTimeMillis() - lastTouchTime) / 1000.0 >= sessionTimeout) {
         // Zeroing both forces the visit-start branch below. With the default 3600 s, a gap of 59
         // minutes keeps the visit, and a gap of 60 minutes or more starts a new one.
         visitStartTime = 0;
         lastTouchTime = 0;
      }
      lastTouchTime = System.currentTimeMillis();

      // A new visit moves the previous visit's start ("cur_ts") into "uv_ts" and stores the new
      // start in "cur_ts". On the very first visit there is no "cur_ts" yet, so "uv_ts" gets the
      // current start. "uv_cnt" counts the visits and is read back by updateVisitStats.
      if (visitStartTime == 0) {
         lastTouchTime = visitStartTime = System.currentTimeMillis();
         long uv_ts_org = LongPrefs.getLong(context, "cur_ts");
         if (uv_ts_org == 0) {
            uv_ts_org = visitStartTime;
         }
         LongPrefs.putLong(context, "uv_ts", uv_ts_org);
         LongPrefs.putLong(context, "cur_ts", visitStartTime);
         long uvc = LongPrefs.getLong(context, "uv_cnt");
         LongPrefs.putLong(context, "uv_cnt", uvc + 1);
      }
      // secretKey is cleared by resetState, so it is non-empty here only when set after
      // getInstance on the same hit.
      if (secretKey != null && secretKey.equals("") == false) {
         sessionStart = lastTouchTime;
      }
      // Encodes visit start, last touch and session start as pipe-separated millis, e.g.
      // "1000000|1005000|0".
      sessionStamp = visitStartTime + "|" + lastTouchTime + "|" + sessionStart;

   }

   /**
    * Builds the page path from the package name plus either setPath's value or the context's class
    * name.
    */
   private void updatePageUrl(Context context) {
      String packageName = context.getPackageName();
      String url = "";
      if (pageUrl == null || pageUrl.equals("")) {
         String className = context.getClass().getName();
         try {
            // Strips the package prefix and turns dots into slashes. Package "com.x.app" with
            // class "com.x.app.ui.Main" gives ".ui.Main", then "/ui/Main", so pageUrl becomes
            // "com.x.app/ui/Main". If substring throws, url stays "" and pageUrl is just the
            // package name.
            url = className.substring(packageName.length());
            url = url.replaceAll("[.]", "/");
         } catch (Exception e) {
            ;
         }
      } else {
         url = pageUrl;
      }
      pageUrl = packageName + url;
   }

   /**
    * Must run after updateSession, which writes the stored values it reads.
    */
   private void updateVisitStats(Context context) {
      long uv_ts = LongPrefs.getLong(context, "uv_ts");
      long uv_cnt = LongPrefs.getLong(context, "uv_cnt");
      // The count drops the visit just recorded by updateSession. On a first visit at time T with
      // nothing bought, this yields "T|0|T|0".
      uv_cnt -= 1;

      long buy_ts = LongPrefs.getLong(context, "buy_ts");
      // Without a stored "buy_ts", the earlier visit timestamp stands in for it.
      if (buy_ts == 0) {
         buy_ts = uv_ts;
      }
      long buy_cnt = LongPrefs.getLong(context, "buy_cnt");
      visitStamp = uv_ts + "|" + uv_cnt + "|" + buy_ts + "|" + buy_cnt;
   }

   static String getTimeZone() {
      return timeZone;
   }

   /**
    * Call order matters: updateSession writes the stored timestamps and counters, updateVisitStats
    * reads them, and sendRequest must come last because it snapshots and then clears every field.
    */
   public void trackActivity(Activity activity) {
      this.updateSession(activity);
      this.updateVisitStats(activity);
      // Marks this hit as an activity view; resetState also zeroes trackType after each send.
      trackType = 0;
      this.updatePageUrl(activity);
      DisplayMetrics metrics = new DisplayMetrics();
      activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

      // Encoded as "width*height" in pixels, e.g. "1080*1920", for the current display, so the
      // values swap when the device is rotated.
      screenSize = metrics.widthPixels + "*" + metrics.heightPixels;

      Display display = activity.getWindowManager().getDefaultDisplay();
      // The display's rotation index at the moment of the hit.
      orientation = display.getOrientation();

      sendRequest();
   }

   /**
    * Overrides the class-derived path for the next trackActivity: "Home" becomes "/Home", later
    * prefixed with the package name. Calling getInstance afterwards clears it.
    */
   public void setPath(String activityName) {
      pageUrl = "/" + activityName;
   }
}
