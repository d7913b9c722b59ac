/*
 * Encodes a text string as a QR code with ZXing and turns the module matrix into an Android
 * bitmap. The content is encoded as UTF-8 with medium error correction and a one-module margin.
 * Each matrix cell becomes one opaque pixel, black when set and white when clear, and the pixels
 * are written row by row into an ARGB_8888 bitmap.
 */
package com.lanrevan.app.qr;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

/** 收款二维码：把支付 URI 编码成黑白位图（ZXing）。 */
public final class QrImage {
    private QrImage() {}

    /** A square sizePx × sizePx bitmap, dark modules black on white with a one-module quiet zone. */
    public static Bitmap render(String content, int sizePx) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix m = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, sizePx, sizePx, hints);
        // The bitmap size comes from the matrix that ZXing returns, not from sizePx, so the pixel
        // array and the bitmap always match the encoded matrix.
        int w = m.getWidth(), h = m.getHeight();
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++) {
            // Row-major index y * w + x. For example, with w = 200 the cell (3, 2) lands at 403,
            // which is the layout setPixels reads with stride w.
            for (int x = 0; x < w; x++) px[y * w + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
        }
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.setPixels(px, 0, w, 0, 0, w, h);
        return bmp;
    }
}
