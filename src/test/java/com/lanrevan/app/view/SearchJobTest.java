package com.lanrevan.app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.lanrevan.app.AppHarness;
import com.lanrevan.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * J5: an empty keyword gives a toast; a keyword pages to its end; the server's 429 shows the
 * "too frequent" text, while a page 1 searched before still comes from the cache.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchJobTest {
  @Test public void search() throws Exception {
    MainActivity act = AppHarness.launch().get();
    Steps.tap(act, "Search movies, series, files");
    EditText input = Steps.first(act.getWindow().getDecorView(), EditText.class);
    assertNotNull(input);
    input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    assertEquals("Please enter a keyword", ShadowToast.getTextOfLatestToast());

    input.setText("a");   // typing searches after the debounce
    assertEquals(20, Steps.rows(act, 20, 30000));
    assertEquals("Load more", Steps.footer(act));
    Steps.scrollTo(act, 19);
    assertEquals(21, Steps.rows(act, 21, 20000));
    assertEquals("No more items", Steps.footer(act));

    Steps.serverData("{\"search_rate\": {\"max\": 0, \"window_sec\": 60}}");
    input.setText("Paper");
    input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    Steps.see(act, "Too many searches. Please wait a moment.", 20000);
    assertEquals(0, Steps.rows(act, 0, 0));
    input.setText("a");
    input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    assertEquals("page 1 from the cache", 20, Steps.rows(act, 20, 1000));
    Steps.serverDataReset();
  }
}
