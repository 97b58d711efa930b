/*
 * Draws one camera bitmap stretched over the whole canvas, without the overlay's image-to-view
 * scaling, cropping or mirroring.
 */
package com.raltavik.face;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

/** Graphic that draws a camera bitmap over the whole overlay. */
public class CameraImageGraphic extends GraphicOverlay.Graphic {
  private final Bitmap bitmap;

  public CameraImageGraphic(GraphicOverlay overlay, Bitmap bitmap) {
    super(overlay);
    this.bitmap = bitmap;
  }

  @Override
  public void draw(Canvas canvas) {
    // A null source rectangle takes the whole bitmap, and the destination is the canvas size, so
    // the aspect ratio is not kept.
    canvas.drawBitmap(bitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
  }
}
