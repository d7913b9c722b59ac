package com.lanrevan.app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanrevan.app.AppHarness;
import com.lanrevan.app.MainActivity;
import com.lanrevan.app.data.Models;

import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

/** J4: tapping the rotating hot word opens a search for the word on screen; new words mid-turn show. */
@RunWith(RobolectricTestRunner.class)
public class HotWordsJobTest {
  @Test public void tapHotWord() throws Exception {
    MainActivity act = AppHarness.launch().get();
    Steps.see(act, "Trending", 30000);
    HotWordsTicker ticker = Steps.first(act.getWindow().getDecorView(), HotWordsTicker.class);
    assertNotNull(ticker);
    AppHarness.idle(3000);   // past the first turn of the ticker
    assertTrue(AppHarness.waitFor(() -> shown(ticker) != null, 5000));
    String word = shown(ticker);
    AppHarness.click(ticker);
    EditText input = Steps.first(act.getWindow().getDecorView(), EditText.class);
    assertNotNull("search opened", input);
    assertEquals(word, input.getText().toString());
    int n = Steps.rows(act, 1, 20000);
    for (int i = 0; i < n; i++) {
      Models.ContentItem it = (Models.ContentItem) Steps.list(act).getItemAtPosition(i);
      String hay = (it.title + " " + it.author + " " + it.categoryName + " " + it.tags).toLowerCase(Locale.ROOT);
      assertTrue(it.title, hay.contains(word.toLowerCase(Locale.ROOT)));
    }

    act.back();
    ShadowChoreographer.setPaused(true);   // the clock stops mid-turn, not at its end
    ticker.setWords(Arrays.asList("harbour", "salt"));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2700));   // the 320 ms turn has begun
    ticker.setWords(Arrays.asList("orchard", "boats"));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    assertEquals("orchard", shown(ticker));
  }

  /** The word fully on screen: the layer that is visible, opaque and at rest. */
  private static String shown(HotWordsTicker t) {
    for (int i = 0; i < t.getChildCount(); i++) {
      TextView v = (TextView) t.getChildAt(i);
      if (v.getVisibility() == View.VISIBLE && v.getAlpha() == 1f && v.getTranslationY() == 0f) {
        return v.getText().toString();
      }
    }
    return null;
  }
}
