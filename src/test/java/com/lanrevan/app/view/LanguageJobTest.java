/*
 * Drives the language switch end to end. It launches MainActivity through its controller, opens
 * About and then the Language row, checks the seven choices and their order, picks French, and
 * waits for the controller to hold a new activity instance. That new instance is then searched for
 * French labels on the tabs, the trending header and About.
 */
package com.lanrevan.app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.lanrevan.app.AppHarness;
import com.lanrevan.app.MainActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** J2: About, the language row, one of the seven choices; the activity comes back in French. */
@RunWith(RobolectricTestRunner.class)
public class LanguageJobTest {
  @Test public void pickFrench() throws Exception {
    ActivityController<MainActivity> c = AppHarness.launch();
    MainActivity act = c.get();
    Steps.tap(act, "About");
    Steps.tap(act, "Language");
    AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
    CharSequence[] items = shadowOf(dlg).getItems();
    // The dialog's items are CharSequences, so they are turned into strings before comparing; the
    // list fixes both labels and order, which makes index 6 below French.
    assertEquals(Arrays.asList("System default", "English", "繁體中文", "简体中文", "Русский", "日本語", "Français"),
        Arrays.asList(Arrays.stream(items).map(CharSequence::toString).toArray()));
    shadowOf(dlg).clickOnItem(6);
    // Recreation swaps the instance the controller returns, so after this wait only fr, not act,
    // reflects the new language.
    assertTrue("recreated", AppHarness.waitFor(() -> c.get() != act, 10000));
    MainActivity fr = c.get();
    assertNotNull(Steps.exact(fr, "Accueil"));
    assertNotNull(Steps.exact(fr, "Téléchargements"));
    Steps.see(fr, "Tendances", 20000);
    Steps.tap(fr, "À propos");
    Steps.see(fr, "Français", 5000);
  }
}
