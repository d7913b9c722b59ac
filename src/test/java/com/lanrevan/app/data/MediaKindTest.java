/*
 * Checks the name-based video test, the MIME type guess and the email size cut-off.
 */
package com.lanrevan.app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Play/stream buttons, provider and intent types, and the email size dialog rest on these. */
@RunWith(RobolectricTestRunner.class)
public class MediaKindTest {
  @Test public void videoNamesGetVideoTypesOthersDoNot() {
    // The extension is matched regardless of case.
    assertTrue(MediaKind.isVideoName("Movie.2024.MKV"));
    assertEquals("video/mp4", MediaKind.mimeOf("clip.mp4"));
    // Only the last extension counts, so a subtitle named after a video is not a video.
    assertFalse(MediaKind.isVideoName("clip.mp4.srt"));
    // A bare extension with no base name is not a video name.
    assertFalse(MediaKind.isVideoName("mp4"));
    assertEquals("application/octet-stream", MediaKind.mimeOf("archive.xyz"));
    assertEquals("application/octet-stream", MediaKind.mimeOf("README"));
  }

  @Test public void emailLimit() {
    assertFalse(MediaKind.tooLargeForEmail(5L * 1024 * 1024));
    // 5 MiB is under the limit and 200 MiB is over it.
    assertTrue(MediaKind.tooLargeForEmail(200L * 1024 * 1024));
  }
}
