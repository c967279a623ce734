/*
 * Drives PageTracker through ExampleActivity and reads what it posts from a fresh in-process
 * CollectionServer per test. Sends run on threads of PageTracker's own classes, so each check
 * joins them before taking the oldest hit from the server's queue. Because the tracker's state
 * outlives each test, tests move the clock past the visit timeout or reset the debug flag rather
 * than assume a clean start.
 */
package app.analytics.pageview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import app.analytics.example.ExampleActivity;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.CollectionServer;

// The library as the example app joins it: ExampleActivity under Robolectric, each hit caught by the
// collection server's stand-in. PageTracker's state is static and lasts across these tests.
// The tracker's clock is Robolectric's, so the visit timeout is reached by moving it.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.analytics.pageview")
public class PageTrackerTest {

   /**
    * The uqid check recomputes its hash from exactly these two ids, which each test stores on the
    * shadowed device.
    */
   private static final String DEVICE_ID = "356938035643809";
   private static final String ANDROID_ID = "9774d56d682e549c";
   /**
    * The url sent when no path is set: the package, a slash, then the activity's simple name.
    */
   private static final String PAGE = "app.analytics.example/ExampleActivity";

   private CollectionServer server;

   @Before
   public void startServer() throws Exception {
      Context app = RuntimeEnvironment.getApplication();
      shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(DEVICE_ID);
      Settings.System.putString(app.getContentResolver(), "android_id", ANDROID_ID);
      server = new CollectionServer(0);
      // Each new server has a new free port, so the address must be set again for every test.
      System.setProperty("pagetracker.address", server.address());
   }

   @After
   public void stopServer() {
      // The flag is static and would otherwise stay on for the tests that run after this one.
      PageTracker.debugEnabled = false;
      server.stop();
   }

   // waits for the tracker's send threads to end
   private static void awaitSends() throws InterruptedException {
      for (Thread thread : Thread.getAllStackTraces().keySet()) {
         // Matches PageTracker and the classes nested in it, whose names begin with its own; each
         // join waits at most 20 seconds.
         if (thread.getClass().getName().startsWith(PageTracker.class.getName())) {
            thread.join(20000);
         }
      }
   }

   private Map<String, String> sent() throws Exception {
      awaitSends();
      // Hits queue in arrival order, so this takes the oldest one not yet read.
      Map<String, String> hit = server.nextHit(20);
      assertNotNull("no hit reached the collection server", hit);
      return hit;
   }

   private static Stream<ShadowLog.LogItem> logged(int type) {
      return ShadowLog.getLogs().stream().filter(log -> log.type == type);
   }

   @Test
   public void startReadsTheManifestAndTheDevice() throws Exception {
      Robolectric.buildActivity(ExampleActivity.class).setup();
      Map<String, String> hit = sent();

      assertEquals("EXAMPLE-GCODE", hit.get("mid"));
      assertEquals("7", hit.get("av"));
      // The MD5 of the device id followed by the android id, as 32 lowercase hex digits with
      // leading zeros kept.
      byte[] md5 = MessageDigest.getInstance("MD5").digest((DEVICE_ID + ANDROID_ID).getBytes());
      assertEquals(String.format("%032x", new BigInteger(1, md5)), hit.get("uqid"));
   }

   @Test
   public void trackActivityPostsThePageView() throws Exception {
      ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
      Map<String, String> hit = sent();

      // The server keeps fields in posted order, so this also checks the order of the form.
      assertEquals(List.of("mid", "sv", "url", "gname", "uqid", "st", "vt", "dev", "os", "dim", "cd", "pay",
            "av", "tz", "ul", "bz", "tp", "smt"), List.copyOf(hit.keySet()));
      assertEquals(PAGE, hit.get("url"));
      DisplayMetrics screen = activity.getResources().getDisplayMetrics();
      assertEquals(screen.widthPixels + "*" + screen.heightPixels, hit.get("dim"));
      assertEquals("0", hit.get("cd"));
      assertTrue(hit.get("st").matches("\\d+\\|\\d+\\|0"));
      assertEquals(4, hit.get("vt").split("\\|").length);
      assertEquals("0", hit.get("tp"));
      assertEquals("1.0", hit.get("sv"));
      assertEquals("2", hit.get("smt"));
   }

   @Test
   public void setPathNamesOnlyTheNextHit() throws Exception {
      // create() without resume() keeps onResume from sending a hit of its own, so only the calls
      // below are sent.
      ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).create().get();

      PageTracker tracker = PageTracker.getInstance(activity);
      tracker.setPath("checkout/done");
      tracker.trackActivity(activity);
      assertEquals("app.analytics.example/checkout/done", sent().get("url"));

      PageTracker.getInstance(activity).trackActivity(activity);
      // With no new path the url falls back to the activity, so the path named one hit only.
      assertEquals(PAGE, sent().get("url"));

      // a path set while the last hit is still on its way names the next hit
      try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
         System.setProperty("pagetracker.address", "http://127.0.0.1:" + slow.getLocalPort() + "/mag/");
         tracker.trackActivity(activity);
         Socket pending = slow.accept();
         tracker.setPath("checkout/done");
         pending.close();
      }
      // Lets the failed send's thread end before the address is switched back.
      awaitSends();
      System.setProperty("pagetracker.address", server.address());
      tracker.trackActivity(activity);
      assertEquals("app.analytics.example/checkout/done", sent().get("url"));
   }

   @Test
   public void visitsLastUntilAnHourWithoutHits() throws Exception {
      ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).create().get();
      // Passing the hour times out any visit earlier tests left behind, so this hit opens a new
      // one.
      ShadowSystemClock.advanceBy(Duration.ofSeconds(3601));

      PageTracker.getInstance(activity).trackActivity(activity);
      Map<String, String> first = sent();
      long start = Long.parseLong(first.get("st").split("\\|")[0]);
      assertEquals(start + "|" + start + "|0", first.get("st"));
      // With start in milliseconds, a first visit gives st as start|start|0 and vt as
      // start|0|start|0.
      assertEquals(start + "|0|" + start + "|0", first.get("vt"));

      ShadowSystemClock.advanceBy(Duration.ofSeconds(3599));
      PageTracker.getInstance(activity).trackActivity(activity);
      Map<String, String> same = sent();
      // Still within the hour, only st's middle value moves, to start + 3599000.
      assertEquals(start + "|" + (start + 3599000) + "|0", same.get("st"));
      assertEquals(start + "|0|" + start + "|0", same.get("vt"));

      ShadowSystemClock.advanceBy(Duration.ofSeconds(3601));
      // 3601 seconds without a hit end the visit: next is the clock after both moves, and vt's
      // second value goes from 0 to 1.
      long next = start + 3599000 + 3601000;
      PageTracker.getInstance(activity).trackActivity(activity);
      Map<String, String> later = sent();
      assertEquals(next + "|" + next + "|0", later.get("st"));
      assertEquals(start + "|1|" + start + "|0", later.get("vt"));
   }

   @Test
   public void debugLogsTheHitAndTheReplyOrTheError() throws Exception {
      ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).create().get();
      PageTracker.debugEnabled = true;

      PageTracker.getInstance(activity).trackActivity(activity);
      sent();
      assertTrue(logged(Log.DEBUG).anyMatch(log -> log.msg.contains("\n url: " + PAGE + "\n")));
      // A fresh server numbers its hits from 1, so this is its reply to this test's first hit.
      assertTrue(logged(Log.DEBUG).anyMatch(log -> log.msg.startsWith("OK hit 1 ")));

      // With the server stopped the next send fails, and exactly one error should be logged for
      // it.
      server.stop();
      PageTracker.getInstance(activity).trackActivity(activity);
      awaitSends();
      assertNull(server.nextHit(0));
      List<ShadowLog.LogItem> errors = logged(Log.ERROR).filter(log -> log.tag.endsWith(" ERROR"))
            .collect(Collectors.toList());
      assertEquals(1, errors.size());
      assertFalse(errors.get(0).msg.isEmpty());
   }
}
