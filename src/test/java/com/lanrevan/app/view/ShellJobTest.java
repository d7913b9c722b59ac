/*
 * Walks the app shell. The splash image, built from the ampel_logo drawable, must appear and then
 * detach once the Home list has 20 rows. Tab switches are checked through visible texts and the
 * labels' colours: Ui.PRIMARY for the selected tab and Ui.HINT for the others. A screen pushed
 * from Home hides the tab bar. The first back press pops that screen and the second finishes the
 * activity.
 */
package com.lanrevan.app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanrevan.app.AppHarness;
import com.lanrevan.app.MainActivity;
import com.lanrevan.app.ui.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1: the splash, the Home tab, the three tabs, back pops a pushed screen and then finishes. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobTest {
  @Test public void startTabsAndBack() throws Exception {
    MainActivity act = AppHarness.launch().get();
    // Looks up the drawable's id by name so the search below can compare it with the id each
    // ImageView's drawable was created from.
    int logo = act.getResources().getIdentifier("ampel_logo", "drawable", act.getPackageName());
    ImageView splash = logo(act.getWindow().getDecorView(), logo);
    assertNotNull("splash with ampel_logo", splash);
    Steps.rows(act, 20, 30000);
    assertTrue("splash goes", AppHarness.waitFor(() -> !splash.isAttachedToWindow(), 5000));
    assertEquals(Ui.PRIMARY, Steps.exact(act, "Home").getCurrentTextColor());

    AppHarness.click(Steps.exact(act, "Downloads"));
    assertNotNull(Steps.exact(act, "Add"));
    AppHarness.click(Steps.exact(act, "Member"));
    Steps.see(act, "This device", 5000);
    // The Add text belongs to the Downloads tab, so its absence shows that the Member tab replaced
    // it.
    assertNull(Steps.exact(act, "Add"));
    AppHarness.click(Steps.exact(act, "Home"));
    Steps.see(act, "Trending", 5000);
    assertEquals(Ui.HINT, Steps.exact(act, "Member").getCurrentTextColor());

    Steps.tap(act, "Sites");
    Steps.see(act, "Probe", 5000);
    assertNull("tab bar hidden under a pushed screen", Steps.exact(act, "Downloads"));
    act.onBackPressed();
    Steps.see(act, "Trending", 5000);
    assertNotNull(Steps.exact(act, "Downloads"));
    assertFalse(act.isFinishing());
    act.onBackPressed();
    assertTrue(act.isFinishing());
  }

  /**
   * Depth-first search that returns the first ImageView, in child order, whose drawable
   * Robolectric records as created from res, or null if there is none.
   */
  private static ImageView logo(View v, int res) {
    if (v instanceof ImageView && ((ImageView) v).getDrawable() != null
        && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == res) return (ImageView) v;
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        ImageView hit = logo(((ViewGroup) v).getChildAt(i), res);
        if (hit != null) return hit;
      }
    }
    return null;
  }
}
