/*
 * Builds and resumes ExampleActivity once with the tracker pointed at a loopback CollectionServer,
 * then fails unless a hit arrives within 20 seconds.
 */
package app.analytics.example;

import static org.junit.Assert.assertNotNull;

import android.provider.Settings;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.CollectionServer;

// Runs the example app under Robolectric as its host: ExampleActivity shows once and its page view
// reaches the collection server's stand-in, which prints the hit field by field.
// mvn -q test -Dtest=ExampleRun
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

   @Test
   public void run() throws Exception {
      // Port 0 lets the system pick any free port, which address() then reports.
      CollectionServer server = new CollectionServer(0);
      System.setProperty("pagetracker.address", server.address());
      // a real device always has an android id; Robolectric's host gets one here
      Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), "android_id", "9774d56d682e549c");
      try {
         // setup() runs create, start and resume, and the resume is what sends the page view.
         Robolectric.buildActivity(ExampleActivity.class).setup();
         Map<String, String> hit = server.nextHit(20);
         assertNotNull("no hit reached the collection server", hit);
      } finally {
         // Stopping in finally frees the port even when no hit arrives and the assertion fails.
         server.stop();
      }
   }
}
