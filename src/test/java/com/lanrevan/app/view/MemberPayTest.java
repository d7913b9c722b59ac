/*
 * Checks the Member tab's payment screen against the device-specific amount from DeviceService:
 * the price line, the amount and its suffix, then for each of two networks the QR code's contents
 * and the copy actions, and finally an empty order list after a refresh. qr reads the pixels of
 * the square bitmap under the "Scan to pay" caption's parent and decodes them with ZXing, which
 * needs the real pixel data that native graphics mode gives bitmaps. copied clicks a label, checks
 * the toast it raised and returns the clipboard's first item.
 */
package com.lanrevan.app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lanrevan.app.AppHarness;
import com.lanrevan.app.MainActivity;
import com.lanrevan.app.data.DeviceService;
import com.lanrevan.app.data.Session;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** J28: pay channels, the device's amount, its QR code, copying address, amount and code, orders. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MemberPayTest {
  private static final String BSC = "0x00000000000000000000000000000000a3be10c0";
  private static final String TRON = "T000000000000000000000000000a3be1";

  /** What the payment QR code on screen says. */
  private static String qr(MainActivity act) throws Exception {
    // Only the caption's parent subtree is searched, so the code read is the one beside that
    // caption.
    Bitmap b = square((View) Steps.see(act, "Scan to pay", 1000).getParent());
    int[] px = new int[b.getWidth() * b.getHeight()];
    b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
    return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
        new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
  }

  /** The square bitmap an ImageView under v shows (the QR code), or null. */
  private static Bitmap square(View v) {
    if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) {
      Bitmap b = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
      // Only a square bitmap counts, so non-square images in the same subtree are skipped.
      if (b.getWidth() == b.getHeight()) return b;
    }
    // Depth-first in child order, and the first square bitmap found wins; for a view that is not a
    // ViewGroup the loop ends at once.
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      Bitmap b = square(((ViewGroup) v).getChildAt(i));
      if (b != null) return b;
    }
    return null;
  }

  private static String copied(MainActivity act, String text, String toast) {
    AppHarness.click(Steps.see(act, text, 5000));
    assertEquals(toast, ShadowToast.getTextOfLatestToast());
    ClipboardManager cm = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
    return cm.getPrimaryClip().getItemAt(0).getText().toString();
  }

  @Test public void channelsAmountQrCopiesAndOrders() throws Exception {
    MainActivity act = AppHarness.launch().get();
    act.showTab(2);
    Steps.see(act, "9.90 USDT for 30 days", 60000);
    String amount = DeviceService.payAmount(act);
    String suffix = DeviceService.paySuffix(act);
    // The amount is 9.90 with the suffix as its last digits; for an amount of 9.901234 both checks
    // pass when the suffix is 1234.
    assertTrue(amount + " = 9.90 + " + suffix + "e-6", amount.startsWith("9.90") && amount.endsWith(suffix));
    Steps.see(act, amount + " USDT", 1000);
    Steps.see(act, "Its last digits (" + suffix + ") identify your device", 1000);

    // BSC first: an EIP-681 transfer of the exact amount in base units to the address.
    Steps.see(act, "Scan to pay with BSC (BEP20) USDT", 1000);
    // The uint256 is the amount with the point moved 18 places right, so 9.901234 becomes
    // 9901234000000000000.
    assertEquals("ethereum:0x55d398326f99059fF775485246999027B3197955@56/transfer?address=" + BSC
        + "&uint256=" + new BigDecimal(amount).movePointRight(18).toBigInteger(), qr(act));
    assertEquals(BSC, copied(act, BSC, "Address copied"));

    // TRON: hand-credited, its own address and a tron: link.
    Steps.tap(act, "TRON (TRC20) USDT");
    Steps.see(act, "Payments on this network are credited by hand", 5000);
    Steps.see(act, "Scan to pay with TRON (TRC20) USDT", 1000);
    assertEquals("tron:" + TRON + "?token=TR7NHqjeKQxGTCi8q8ZY4pL8otSzgjLj6t&amount=" + amount, qr(act));
    assertEquals(TRON, copied(act, TRON, "Address copied"));
    // The amount's copy action is the control labelled Copy, while the address and the device code
    // are clicked by their own text.
    assertEquals(amount, copied(act, "Copy", "Amount copied"));
    assertEquals(Session.deviceCode(), copied(act, Session.deviceCode(), "Device code copied"));

    Steps.tap(act, "Refresh");
    Steps.see(act, "No payments yet", 30000);
  }
}
