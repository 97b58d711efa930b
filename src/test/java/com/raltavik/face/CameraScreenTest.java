/*
 * Robolectric tests that open the camera screen and drive its controls by clicks, then check views
 * and the activity's private state read through Frames.field. Most tests start from AppStart.open,
 * which registers a back camera "0" and a front camera "1"; one registers only the back camera and
 * uses AppStart.launch. Lens and flash changes are checked by new use case objects being bound to
 * the same process camera provider.
 */
package com.raltavik.face;

import static com.raltavik.face.Frames.field;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.camera2.CameraCharacteristics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.UseCase;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.raltavik.face.data.FlagGroup;
import com.raltavik.face.java.CameraXLivePreviewActivity;
import com.raltavik.face.preference.CameraSettings;
import com.raltavik.face.us.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The camera screen: opening it, choosing a mask, switching the lens, turning the flash on and off. */
@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {

  @Test
  public void opensCameraScreen() {
    CameraXLivePreviewActivity activity = AppStart.open().get();
    int[] ids = {R.id.preview_view, R.id.graphic_overlay, R.id.filter_recyclerView, R.id.facing_theme,
        R.id.facing_switch, R.id.facing_light, R.id.capture_button, R.id.view_button, R.id.progressBar,
        R.id.textClickCapture, R.id.settings_button};
    for (int id : ids) {
      assertNotNull(activity.findViewById(id));
    }
    // A non-null animation means one was set on the capture hint as the screen opened.
    assertNotNull(activity.findViewById(R.id.textClickCapture).getAnimation());
    assertArrayEquals(new String[] {Manifest.permission.CAMERA},
        shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    // field throws AssertionError when no such field exists, so this also pins the field names the
    // tests rely on.
    assertNotNull(field(activity, "interstitialAd"));
    ProcessCameraProvider provider = field(activity, "cameraProvider");
    // Both preview and image capture must be bound once the permission is granted and the provider
    // has arrived.
    assertTrue(provider.isBound((UseCase) field(activity, "preview")));
    assertTrue(provider.isBound((UseCase) field(activity, "imageCapture")));
  }

  @Test
  public void choosesMask() {
    CameraXLivePreviewActivity activity = AppStart.open().get();
    RecyclerView strip = activity.findViewById(R.id.filter_recyclerView);
    // The theme button toggles the mask strip: the first click shows it, the next hides it as
    // INVISIBLE rather than GONE.
    activity.findViewById(R.id.facing_theme).performClick();
    assertEquals(View.VISIBLE, strip.getVisibility());
    // Idling lets the RecyclerView lay out its rows so getChildAt returns them.
    AppStart.idle(50);
    assertEquals(8, strip.getAdapter().getItemCount());
    View second = strip.getChildAt(1);
    assertEquals("Blood", ((TextView) second.findViewById(R.id.text_item_filter)).getText().toString());
    assertEquals(R.drawable.us_flag2,
        shadowOf(((ImageView) second.findViewById(R.id.img_item_filter)).getDrawable()).getCreatedFromResId());
    // The first row starts selected; selecting another row deselects it, so at most one row is
    // selected.
    assertTrue(strip.getChildAt(0).isSelected());

    second.performClick();
    assertTrue(second.isSelected());
    assertFalse(strip.getChildAt(0).isSelected());
    // A long click on capture builds the frame processor, whose config must be the group chosen in
    // the strip.
    activity.findViewById(R.id.capture_button).performLongClick();
    FlagGroup used = field(field(activity, "frameProcessor"), "config");
    assertEquals("Blood", used.label);

    activity.findViewById(R.id.facing_theme).performClick();
    assertEquals(View.INVISIBLE, strip.getVisibility());
    activity.findViewById(R.id.facing_theme).performClick();
    // Tapping the overlay while the strip is shown hides it as well.
    activity.findViewById(R.id.graphic_overlay).performClick();
    assertEquals(View.INVISIBLE, strip.getVisibility());
  }

  @Test
  public void switchesLensAndKeepsIt() {
    ActivityController<CameraXLivePreviewActivity> controller = AppStart.open();
    CameraXLivePreviewActivity activity = controller.get();
    Object backPreview = field(activity, "preview");
    // The screen starts on the back lens (1); one switch moves it to the front lens (0), and the
    // same value is read back from CameraSettings.
    activity.findViewById(R.id.facing_switch).performClick();
    assertEquals(0, activity.lensFacing);
    assertEquals(0, CameraSettings.getLensFacing(activity));
    ProcessCameraProvider provider = field(activity, "cameraProvider");
    // Switching must build a new Preview and bind it, not rebind the old one.
    assertNotSame(backPreview, field(activity, "preview"));
    assertTrue(provider.isBound((UseCase) field(activity, "preview")));

    // The chosen lens must survive the activity being recreated.
    controller.recreate();
    assertEquals(0, controller.get().lensFacing);
  }

  @Test
  public void keepsLensWhenHostHasNoOther() {
    // Only the back camera is registered, so launch is used directly instead of open.
    AppStart.addCamera("0", CameraCharacteristics.LENS_FACING_BACK, 90);
    CameraXLivePreviewActivity activity = AppStart.launch().get();
    activity.findViewById(R.id.facing_switch).performClick();
    // The toast names the requested facing 0, and lensFacing stays 1 because no front camera
    // exists.
    assertEquals("This device does not have lens with facing: 0", ShadowToast.getTextOfLatestToast());
    assertEquals(1, activity.lensFacing);
  }

  @Test
  public void turnsFlashOnAndOff() {
    CameraXLivePreviewActivity activity = AppStart.open().get();
    ImageButton flash = activity.findViewById(R.id.facing_light);
    ProcessCameraProvider provider = field(activity, "cameraProvider");
    int[] icons = {R.drawable.ic_flash_on, R.drawable.ic_flash_off};
    int[] modes = {ImageCapture.FLASH_MODE_ON, ImageCapture.FLASH_MODE_OFF};
    // Two clicks cycle the flash: on, then off; each click must replace ImageCapture with a new
    // instance in that flash mode and bind it.
    for (int i = 0; i < 2; i++) {
      Object before = field(activity, "imageCapture");
      flash.performClick();
      ImageCapture capture = field(activity, "imageCapture");
      assertEquals(icons[i], shadowOf(flash.getDrawable()).getCreatedFromResId());
      assertNotSame(before, capture);
      assertEquals(modes[i], capture.getFlashMode());
      assertTrue(provider.isBound(capture));
    }
  }
}
