/*
 * Opens the camera screen, draws its whole window decor view into a bitmap of the same size,
 * writes it as a PNG under target and prints the path.
 */
package com.raltavik.face;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The README's start command: opens the camera screen in Robolectric and writes target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartCamera {
  @Test
  public void start() throws Exception {
    View screen = AppStart.open().get().getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    // The target folder must already exist, since FileOutputStream does not create it and throws
    // otherwise.
    try (OutputStream out = new FileOutputStream("target/screen.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Camera screen shown: target/screen.png");
  }
}
