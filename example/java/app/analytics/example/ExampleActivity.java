/*
 * Sends one page view per resume through PageTracker's shared instance, after the superclass's
 * onResume has run.
 */
package app.analytics.example;

import android.app.Activity;

import app.analytics.pageview.PageTracker;

// The example app's one page: each time it shows, it tracks a page view, as an app does.
public class ExampleActivity extends Activity {

   @Override
   protected void onResume() {
      super.onResume();
      PageTracker.getInstance(this).trackActivity(this);
   }
}
