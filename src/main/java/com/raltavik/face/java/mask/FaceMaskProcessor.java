/*
 * Detects faces in a still bitmap and blends every part of a FlagGroup onto it with GPU blend
 * filters. processImage stores the bitmap in the public output field and starts detection; the
 * success listener, run through a main-thread TaskExecutor, passes each face to renderMask. For
 * each FlagPart, renderMask draws the rotated, scaled part image through a face stencil with the
 * eyes cut out. It then replaces output with that image blended in by the filter chosen from
 * filterType. output holds the masked picture only after the success listener has run.
 */
package com.raltavik.face.java.mask;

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
import android.util.Log;

import com.raltavik.face.BitmapUtils;
import com.raltavik.face.TaskExecutor;
import com.raltavik.face.data.FlagGroup;
import com.raltavik.face.data.FlagPart;
import com.raltavik.face.preference.CameraSettings;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceContour;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageAddBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageColorBurnBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageDarkenBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHardLightBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLightenBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageMultiplyBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageNormalBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageOverlayBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageScreenBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageTwoInputFilter;

/**
 * Detects faces in a still bitmap and paints the configured mask images onto it.
 */
public class FaceMaskProcessor {
  /**
   * Runs detection listeners on the main thread, so renderMask and every change to output happen
   * there.
   */
  private final TaskExecutor executor;
  private Context context = null;
  private FlagGroup config = null;
  /**
   * Starts as the bitmap given to processImage and is replaced by the filtered result after each
   * part of each face.
   */
  public Bitmap output;


  private final FaceDetector detector;
  public FaceMaskProcessor(Context context, FlagGroup config) {

    this.context = context;
    this.config =  config;

    // Detector options come from CameraSettings.createLivePreviewConfig; renderMask draws nothing
    // unless they yield FACE contours.
    detector = FaceDetection.getClient(CameraSettings.createLivePreviewConfig(context, false, false));
    executor = new TaskExecutor(TaskExecutors.MAIN_THREAD);

  }

  /**
   * Builds facePath from FACE contours and eyesPath from LEFT_EYE and RIGHT_EYE ones. The bounding
   * box uses FACE points only, and with no FACE contour nothing is drawn. Each contour needs at least one
   * point, because get(0) throws on an empty list.
   */
  private void renderMask(Face face){
    List<Float> ys = new ArrayList<Float>();
    List<Float> xs = new ArrayList<Float>();
    Path facePath = new Path();
    Path eyesPath = new Path();
    boolean hasFaceContour=false;

    Bitmap result = null;
    for (FaceContour contour : face.getAllContours()) {
      if (contour.getFaceContourType() == FaceContour.FACE) {
        // Raw image coordinates are used unchanged because the image was made with rotation 0, so
        // they line up with output's pixels.
        facePath.moveTo(contour.getPoints().get(0).x, contour.getPoints().get(0).y);
        for (PointF point : contour.getPoints()) {
          facePath.lineTo(point.x, point.y);
          ys.add(point.y);
          xs.add(point.x);
        }
        facePath.close();
        hasFaceContour = true;
      }

      if (contour.getFaceContourType() == FaceContour.LEFT_EYE
          || contour.getFaceContourType() == FaceContour.RIGHT_EYE) {
        eyesPath.moveTo(contour.getPoints().get(0).x, contour.getPoints().get(0).y);
        for (PointF point : contour.getPoints()) {
          eyesPath.lineTo(point.x, point.y);
        }
        eyesPath.close();
      }
    }
    if (hasFaceContour) {
      float left = minOf(xs);
      float top = minOf(ys);
      // Example: xs from 200 to 400 and ys from 100 to 360 give a box 200 wide and 260 high, so
      // the mask below becomes 220 by 290.
      float width = maxOf(xs)-minOf(xs);
      float height = maxOf(ys)-minOf(ys);

      // Parts are applied in list order, each one blended onto the output left by the part before
      // it.
      for (FlagPart part : config.getItems()) {
          Bitmap flagImage = BitmapFactory.decodeResource(context.getResources(), part.resourceId);
          // This negates the head's Z angle, while FaceGraphic rotates by it unchanged.
          float rotation = -face.getHeadEulerAngleZ();

          // Uses bilinear filtering (true) to smooth the scaled flag image.
          Bitmap mask = Bitmap.createScaledBitmap(flagImage,(int) width + 20,(int) height + 30,true);

          // A white fill of facePath marks coverage, CLEAR punches eyesPath out of it, and SRC_IN then
          // keeps mask pixels only where coverage is left.
          result = Bitmap.createBitmap(output.getWidth(), output.getHeight(), Bitmap.Config.ARGB_8888);
          Canvas maskCanvas = new Canvas(result);
          final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
          paint.setColor(Color.WHITE);
          maskCanvas.drawPath(facePath, paint);
          final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
          clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
          // CLEAR sets the eye regions back to transparent, so SRC_IN places no flag pixels over
          // the eyes.
          maskCanvas.drawPath(eyesPath, clearPaint);
          final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
          maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
          maskPaint.setAlpha(part.alpha);

          Matrix matrix = new Matrix();
          // The flag turns about its own centre, then moves to the box corner offset by 5 pixels.
          matrix.postRotate( rotation, width/2,height/2);
          matrix.postTranslate(left-5,top-5);

          maskCanvas.drawBitmap(mask,matrix, maskPaint);
          // Shrunk by 50 pixels in each dimension; this bitmap becomes the second input of the
          // blend filter.
          Bitmap scaled = Bitmap.createScaledBitmap(result, maskCanvas.getWidth()-50, maskCanvas.getHeight()-50, true);

          Canvas sCanvas = new Canvas();
          sCanvas.drawBitmap(scaled, 30,10 , new Paint());

          GPUImageTwoInputFilter filter;

          // filterType 1 to 9 picks add, screen, multiply, lighten, normal, overlay, hard light,
          // colour burn or darken; any other value also gets overlay.
          switch(part.filterType) {
            case 1:
              filter = new GPUImageAddBlendFilter();
              break;

            case 2:
              filter = new GPUImageScreenBlendFilter();
              break;
            case 3:
              filter = new GPUImageMultiplyBlendFilter();
              break;
            case 4:
              filter = new GPUImageLightenBlendFilter();
              break;
            case 5:
              filter = new GPUImageNormalBlendFilter();
              break;
            case 6:
              filter = new GPUImageOverlayBlendFilter();
              break;
            case 7:
              filter = new GPUImageHardLightBlendFilter();
              break;
            case 8:
              filter = new GPUImageColorBurnBlendFilter();
              break;
            case 9:
              filter = new GPUImageDarkenBlendFilter();
              break;
            default:
              filter = new GPUImageOverlayBlendFilter();
              break;
          }
          filter.setBitmap(scaled);
          // The decoded image, the mask and the full-size composite are no longer needed once
          // scaled has been made from them.
          flagImage.recycle();
          mask.recycle();
          result.recycle();
          output= BitmapUtils.applyFilter(output,filter);
          // scaled is recycled only after applyFilter, because the filter reads it as its second
          // input.
          scaled.recycle();
      }
    }
  }

  public static Float maxOf(List<Float> floatList) {
    if (floatList == null || floatList.size() == 0) {
      // Returns Float.MIN_VALUE for a null or empty list; otherwise the largest value from a
      // sorted copy.
      return Float.MIN_VALUE;
    }
    List<Float> list = new ArrayList<Float>(floatList);
    Collections.sort(list);

    return list.get(list.size()-1);
  }

  public static Float minOf(List<Float> floatList) {
    if (floatList == null || floatList.size() == 0) {
      // Returns Float.MAX_VALUE for a null or empty list; otherwise the smallest value from a
      // sorted copy.
      return Float.MAX_VALUE;
    }
    List<Float> list = new ArrayList<Float>(floatList);
    Collections.sort(list);

    return list.get(0);
  }


  // -----------------Code for processing single still image----------------------------------------
  private void handleFaces(List<Face> faces) {

    processFaces(faces);

  }

  private void handleError(Exception e) {
    Log.d("VisionProcessorBase", "Failed to process. Error: " + e.getLocalizedMessage());
    e.printStackTrace();
    // Logs the failure and stack trace, then hands it to the overridable onError.
    onError(e);
  }

  private Task<List<Face>> detectFaces(InputImage image) {
    Task<List<Face>> task = createDetectTask(image);
    // Both listeners run on the main thread through executor, after detection finishes.
    task.addOnSuccessListener(executor, faces -> {
      handleFaces(faces);
    });
    task.addOnFailureListener(executor, e -> {
      handleError(e);
    });
    return task;
  }

  protected Task<List<Face>> createDetectTask(InputImage image) {
    return detector.process(image);
  }

  protected void onError(Exception e) {
    Log.e("VisionProcessorBase", "Face detection failed " + e);
  }

  protected void processFaces(List<Face> faces) {
    // Faces are masked in list order, each building on the output left by the previous one; an
    // empty list leaves output as the input bitmap.
    for (Face face : faces) {
      renderMask(face);
    }
  }
  public Task<List<Face>> processImage(Bitmap image) {
    // Rotation 0 keeps the detected contours in the same pixel grid as output.
    output = image;
    return detectFaces(InputImage.fromBitmap(image,0));
  }
}
