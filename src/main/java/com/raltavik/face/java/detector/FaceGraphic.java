/*
 * Draws one detected face's flag image onto the overlay canvas, clipped to the face outline.
 * drawFace builds a path from the FACE contour in view coordinates and takes a bounding box from
 * the contour's raw points. It scales the flag resource named by config.id to that box, turns it
 * by the head's Z angle and stamps it into an offscreen canvas-sized bitmap through the face path.
 * That bitmap is shrunk and drawn onto the overlay. Nothing is drawn when the face has no FACE
 * contour.
 */
package com.raltavik.face.java.detector;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.raltavik.face.GraphicOverlay;
import com.raltavik.face.data.FlagCatalog;
import com.raltavik.face.data.FlagGroup;
import com.raltavik.face.preference.CameraSettings;

import androidx.camera.core.CameraSelector;

import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceContour;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Graphic that draws the configured mask image, clipped to the face contour, on the overlay.
 */
public class FaceGraphic extends GraphicOverlay.Graphic {

  /**
   * drawFace copies this into a local first, so a single draw works from one Face even if the
   * field changes.
   */
  private volatile Face face;
  private final Context context;
  private  FlagGroup config = null;
  /**
   * Read once in the constructor; it decides whether the largest or the smallest contour x becomes
   * the left edge.
   */
  private int lensFacing = CameraSelector.LENS_FACING_BACK;

  FaceGraphic(GraphicOverlay overlay,  FlagGroup config, Face face,
      Context context) {
    super(overlay);
    this.context = context;
    this.face = face;
    this.config = config;
    lensFacing = CameraSettings.getLensFacing(getContext());
  }

  private  void drawFace( Canvas canvas) {
    Face face = this.face;

    float left = 0;
    float top = 0;
    float width = 0;
    float height = 0;

    boolean hasFaceContour = false;
    Bitmap result = null;
    Path facePath = new Path();
    Path eyesPath = new Path();
    List<Float> ys = new ArrayList<Float>();
    List<Float> xs = new ArrayList<Float>();

    // Each contour must have at least one point, since get(0) throws on an empty list.
    for (FaceContour contour : face.getAllContours()) {
      if (contour.getFaceContourType() == FaceContour.FACE) {
        // The path is built in view coordinates, while xs and ys keep raw image coordinates that
        // are translated or scaled only when the box is computed.
        facePath.moveTo(translateX(contour.getPoints().get(0).x), translateY(contour.getPoints().get(0).y));
        for (PointF point : contour.getPoints()) {
          facePath.lineTo(translateX(point.x), translateY(point.y));
          ys.add(point.y);
          xs.add(point.x);
        }
        facePath.close();
        hasFaceContour = true;
      }
      if (contour.getFaceContourType() == FaceContour.LEFT_EYE
          || contour.getFaceContourType() == FaceContour.RIGHT_EYE) {
        eyesPath.moveTo(translateX(contour.getPoints().get(0).x), translateY(contour.getPoints().get(0).y));
        for (PointF point : contour.getPoints()) {
          eyesPath.lineTo(translateX(point.x), translateY(point.y));
        }
        eyesPath.close();
      }
    }
    if (hasFaceContour) {
      // With lens facing 0 the image is mirrored, so the rightmost point becomes the left edge
      left = lensFacing==CameraSelector.LENS_FACING_FRONT?translateX(maxOf (xs)):translateX(minOf (xs));
      top = translateY(minOf (ys));
      // Example: raw xs spanning 100 to 180 give a width of scale(80), the same span in view
      // units.
      width = scale(maxOf (xs) - minOf (xs));
      height = scale(maxOf (ys) - minOf (ys));
      // The flag resource is decoded again on every draw, because nothing here keeps it between
      // frames.
      Bitmap flagImage = BitmapFactory.decodeResource(context.getResources(), config.id);
      float rotation = face.getHeadEulerAngleZ();

      // The extra 20 and 30 pixels make the flag overhang the box; a 120 by 160 box gives a 140 by
      // 190 bitmap.
      Bitmap mask = Bitmap.createScaledBitmap(flagImage,(int) width + 20,(int) height + 30,false);

      // A transparent ARGB_8888 bitmap the size of the canvas, so the face fill and the stencil
      // use the same coordinates as the overlay.
      result = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
      Canvas maskCanvas = new Canvas(result);
      final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setColor(Color.WHITE);
      maskCanvas.drawPath(facePath, paint);
      // The same paint is reused: after the white fill, SRC_IN keeps mask pixels only inside
      // facePath.
      paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
      // The flag pixels are drawn with this alpha on top of the SRC_IN clipping.
      paint.setAlpha(FlagCatalog.getMaskAlpha());

      Matrix matrix = new Matrix();
      // The pivot is the centre of the flag bitmap at the origin, so it turns about its own centre
      // and is then moved to the box corner, minus 5 pixels on each axis.
      matrix.postRotate( rotation, width/2,height/2);
      matrix.postTranslate(left-5,top-5);

      maskCanvas.drawBitmap(mask,matrix, paint);
      // Shrinks the composite by 50 pixels each way and draws it at (30, 10); a 1080 by 1920
      // canvas gives a 1030 by 1870 image.
      Bitmap scaled = Bitmap.createScaledBitmap(result, maskCanvas.getWidth()-50, maskCanvas.getHeight()-50, false);

      canvas.drawBitmap(scaled, 30,10 , new Paint());
    }
  }

  public static Float maxOf(List<Float> floatList) {
    if (floatList == null || floatList.size() == 0) {
      // With no values it returns Float.MIN_VALUE, and otherwise it sorts a copy, so the caller's
      // list is left in order.
      return Float.MIN_VALUE;
    }
    List<Float> list = new ArrayList<Float>(floatList);
    Collections.sort(list);

    return list.get(list.size()-1);
  }

  public static Float minOf(List<Float> floatList) {
    if (floatList == null || floatList.size() == 0) {
      // With no values it returns Float.MAX_VALUE; the sorted copy leaves the argument unchanged.
      return Float.MAX_VALUE;
    }
    List<Float> list = new ArrayList<Float>(floatList);
    Collections.sort(list);

    return list.get(0);
  }

  @Override
  public void draw(Canvas canvas) {

    drawFace(canvas);

  }
}
