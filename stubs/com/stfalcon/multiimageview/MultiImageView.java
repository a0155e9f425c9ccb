// Small replacement for stfalcon MultiImageView: draws up to four bitmaps as one collage.
package com.stfalcon.multiimageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 1 image fills the view; 2 split it left/right; 3 are a left half plus right top/bottom
 * quarters; 4 are four quarters. Each image is centre-cropped into its cell.
 */
public class MultiImageView extends ImageView {
    public enum Shape { CIRCLE, RECTANGLE, NONE }

    private static final int MAX_IMAGES = 4;

    private final List<Bitmap> bitmaps = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Path clipPath = new Path();
    private Shape shape = Shape.NONE;

    public MultiImageView(Context context) {
        super(context);
    }

    public MultiImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addImage(Bitmap bitmap) {
        if (bitmap == null || bitmaps.size() >= MAX_IMAGES) {
            return;
        }
        bitmaps.add(bitmap);
        invalidate();
    }

    public void clear() {
        bitmaps.clear();
        invalidate();
    }

    public void setShape(Shape shape) {
        this.shape = shape;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int n = bitmaps.size();
        float w = getWidth();
        float h = getHeight();
        if (n == 0 || w <= 0 || h <= 0) {
            super.onDraw(canvas);
            return;
        }
        canvas.save();
        if (shape == Shape.CIRCLE) {
            clipPath.reset();
            clipPath.addCircle(w / 2, h / 2, Math.min(w, h) / 2, Path.Direction.CW);
            canvas.clipPath(clipPath);
        } else {
            // RECTANGLE gets the same plain square clip as NONE here; the stfalcon view rounds the
            // corners of RECTANGLE.
            canvas.clipRect(0, 0, w, h);
        }
        float cx = w / 2;
        float cy = h / 2;
        RectF[] cells;
        if (n == 1) {
            cells = new RectF[] {new RectF(0, 0, w, h)};
        } else if (n == 2) {
            cells = new RectF[] {new RectF(0, 0, cx, h), new RectF(cx, 0, w, h)};
        } else if (n == 3) {
            cells = new RectF[] {new RectF(0, 0, cx, h), new RectF(cx, 0, w, cy),
                    new RectF(cx, cy, w, h)};
        } else {
            cells = new RectF[] {new RectF(0, 0, cx, cy), new RectF(cx, 0, w, cy),
                    new RectF(0, cy, cx, h), new RectF(cx, cy, w, h)};
        }
        for (int i = 0; i < n; i++) {
            Bitmap bitmap = bitmaps.get(i);
            if (!bitmap.isRecycled()) {
                canvas.drawBitmap(bitmap, centreCrop(bitmap, cells[i]), cells[i], paint);
            }
        }
        canvas.restore();
    }

    /** The largest part of the bitmap, centred, with the same aspect ratio as the cell. */
    private static Rect centreCrop(Bitmap bitmap, RectF cell) {
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        float cellRatio = cell.width() / cell.height();
        if ((float) bw / bh > cellRatio) {
            int sw = Math.round(bh * cellRatio);
            int left = (bw - sw) / 2;
            return new Rect(left, 0, left + sw, bh);
        }
        int sh = Math.round(bw / cellRatio);
        int top = (bh - sh) / 2;
        return new Rect(0, top, bw, top + sh);
    }
}
