package com.lanrevan.app;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app from MainActivity with Robolectric as its host, lets it run, prints the
 * screen's visible text and writes target/start.png. `-Dstart.ms=` sets how long it runs and
 * `-Dstart.tab=` which tab it ends on (0 Home, 1 Downloads, 2 Member).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
  @Test public void start() throws Exception {
    MainActivity act = AppHarness.launch().get();
    AppHarness.idle(Long.getLong("start.ms", 6000L));
    act.showTab(Integer.getInteger("start.tab", 0));
    AppHarness.idle(2000);
    File png = new File("target/start.png");
    AppHarness.png(act, png);
    System.out.println("==== screen ====\n" + AppHarness.screenText(act) + "================");
    System.out.println("screen image: " + png.getAbsolutePath());
  }
}
