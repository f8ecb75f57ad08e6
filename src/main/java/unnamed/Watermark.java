/*
 * Stamps a text onto planar YUV420 frames (width*height luma bytes first). The text is drawn
 * once, in the bottom-left corner and sized from the frame; apply lightens the luma bytes it
 * covers. A null or empty text leaves frames unchanged.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public final class Watermark {
    /** ARGB pixels of the drawn text, one per luma byte; null when there is no text. */
    private final int[] pixels;

    public Watermark(String text, int width, int height) {
        if (text == null || text.isEmpty()) {
            this.pixels = null;
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(Math.max(8f, height / 12f));
        float margin = height / 24f;
        new Canvas(bitmap).drawText(text, margin, height - margin, paint);
        this.pixels = new int[width * height];
        bitmap.getPixels(this.pixels, 0, width, 0, 0, width, height);
        bitmap.recycle();
    }

    public void apply(byte[] yuv) {
        if (this.pixels == null) {
            return;
        }
        for (int i = 0; i < this.pixels.length; i++) {
            int alpha = this.pixels[i] >>> 24;
            if (alpha != 0) {
                int luma = yuv[i] & 0xFF;
                yuv[i] = (byte) (luma + (255 - luma) * alpha / 255);
            }
        }
    }
}
