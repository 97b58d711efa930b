package com.raltavik.face;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * View drawn over the camera preview. Graphics give positions in image coordinates; the image is
 * scaled uniformly to fill the view and centred (the preview's centre crop), and mirrored in x when
 * the source is flipped.
 */
public class GraphicOverlay extends View {
  private final Object lock = new Object();
  private final List<Graphic> graphics = new ArrayList<>();
  private volatile int imageWidth;
  private volatile int imageHeight;
  private volatile boolean isFlipped;

  /** A drawable item on the overlay. */
  public abstract static class Graphic {
    private final GraphicOverlay overlay;

    protected Graphic(GraphicOverlay overlay) {
      this.overlay = overlay;
    }

    public abstract void draw(Canvas canvas);

    /** Converts a length in image pixels to view pixels. */
    public float scale(float imagePixel) {
      return imagePixel * overlay.scaleFactor();
    }

    public float translateX(float x) {
      float mapped = scale(x) - overlay.offset(overlay.imageWidth, overlay.getWidth());
      return overlay.isFlipped ? overlay.getWidth() - mapped : mapped;
    }

    public float translateY(float y) {
      return scale(y) - overlay.offset(overlay.imageHeight, overlay.getHeight());
    }

    public Context getContext() {
      return overlay.getContext();
    }
  }

  public GraphicOverlay(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void clear() {
    synchronized (lock) {
      graphics.clear();
    }
    postInvalidate();
  }

  public void add(Graphic graphic) {
    synchronized (lock) {
      graphics.add(graphic);
    }
    postInvalidate();
  }

  /** Sets the size of the upright image the graphics refer to, and whether it is mirrored. */
  public void setImageSourceInfo(int imageWidth, int imageHeight, boolean isFlipped) {
    this.imageWidth = imageWidth;
    this.imageHeight = imageHeight;
    this.isFlipped = isFlipped;
    postInvalidate();
  }

  private float scaleFactor() {
    if (imageWidth <= 0 || imageHeight <= 0) {
      return 1f;
    }
    return Math.max((float) getWidth() / imageWidth, (float) getHeight() / imageHeight);
  }

  /** The part of the scaled image cut off on one side of the view along one axis. */
  private float offset(int imageSize, int viewSize) {
    if (imageWidth <= 0 || imageHeight <= 0) {
      return 0f;
    }
    return (imageSize * scaleFactor() - viewSize) / 2f;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    List<Graphic> copy;
    synchronized (lock) {
      copy = new ArrayList<>(graphics);
    }
    for (Graphic graphic : copy) {
      graphic.draw(canvas);
    }
  }
}
