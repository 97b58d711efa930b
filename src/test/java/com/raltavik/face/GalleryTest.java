/*
 * Checks the camera screen's view button. With photos in the media directory, its thumbnail shows
 * the one with the latest modification time, and a click opens GalleryActivity, whose first page
 * is that photo. With no photos, a click only shows a toast. photo writes the photos before the
 * screen is opened, and shown polls a view until its placeholder is replaced, then samples the
 * picture's centre colour.
 */
package com.raltavik.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.ImageView;

import androidx.viewpager2.widget.ViewPager2;

import com.raltavik.face.data.BitmapSaver;
import com.raltavik.face.java.CameraXLivePreviewActivity;
import com.raltavik.face.us.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The thumbnail shows the newest photo and opens the gallery of the media folder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {

  /**
   * Writes a 40x30 JPEG of one flat colour; JPEG is lossy, so callers compare channels with a
   * tolerance of 20 rather than exactly.
   */
  private static void photo(File dir, String name, int color, long modified) throws Exception {
    Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(color);
    File file = new File(dir, name);
    try (OutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    // The timestamp, not the order of writing, decides which photo counts as newest.
    file.setLastModified(modified);
  }

  /** The centre colour of the picture the view shows once its loader is done, or 0 before. */
  private static int shown(ImageView view) {
    // Makes up to 300 tries with AppStart.idle(10) between them. A view still on its placeholder
    // afterwards yields 0, whose red channel of 0 then fails the caller's assertion.
    for (int i = 0; i < 300; i++) {
      Drawable drawable = view.getDrawable();
      if (drawable instanceof LayerDrawable) {
        drawable = ((LayerDrawable) drawable).getDrawable(((LayerDrawable) drawable).getNumberOfLayers() - 1);
      }
      if (drawable != null && shadowOf(drawable).getCreatedFromResId() != R.drawable.ic_photo) {
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 20, 20);
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(10, 10);
      }
      AppStart.idle(10);
    }
    return 0;
  }

  @Test
  public void showsNewestPhotoAndOpensGallery() throws Exception {
    File dir = BitmapSaver.getMediaDirectory(RuntimeEnvironment.getApplication());
    photo(dir, "older.jpg", Color.BLUE, 1_000_000L);
    photo(dir, "newer.jpg", Color.RED, 2_000_000L);
    CameraXLivePreviewActivity activity = AppStart.open().get();
    ImageView thumbnail = activity.findViewById(R.id.view_button);
    // Red 255 within 20 means the red photo, modified at 2,000,000 ms, won over the blue one at
    // 1,000,000 ms.
    assertEquals(255, Color.red(shown(thumbnail)), 20);

    thumbnail.performClick();
    Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(GalleryActivity.class.getName(), intent.getComponent().getClassName());
    // Robolectric records the intent without starting the activity, so the gallery is built here
    // from that same intent.
    GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
    ViewPager2 pager = gallery.findViewById(R.id.photo_view_pager);
    assertEquals(2, pager.getAdapter().getItemCount());
    AppStart.idle(0);
    // FragmentStateAdapter tags each page's fragment "f" plus its item id, so f0 is page 0.
    ImageView first = (ImageView) gallery.getSupportFragmentManager().findFragmentByTag("f0").getView();
    assertEquals(255, Color.red(shown(first)), 20);
  }

  @Test
  public void saysNoPhotoYet() {
    CameraXLivePreviewActivity activity = AppStart.open().get();
    activity.findViewById(R.id.view_button).performClick();
    // No photo is written in this test, so the click must toast and start nothing.
    assertEquals("No photo taken yet", ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(activity).getNextStartedActivity());
  }
}
