/*
 * Follows the settings button to SettingsActivity and drives three live preview preferences as a
 * user would: a resolution list, a landmark list and a minimum face size text field. choose runs
 * each preference's change listener and stores the value only when the listener accepts it. This
 * lets the test check summaries, saved SharedPreferences values and rejection toasts after each
 * choice.
 */
package com.raltavik.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.raltavik.face.java.CameraXLivePreviewActivity;
import com.raltavik.face.preference.LivePreviewPreferenceFragment;
import com.raltavik.face.preference.SettingsActivity;
import com.raltavik.face.us.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The settings control opens the live preview settings, whose choices are checked and saved. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

  /** What the preference does with a value the user enters: its listener decides whether it is kept. */
  private static void choose(Preference preference, String value) {
    // This throws NullPointerException if the fragment set no listener on the preference, so each
    // preference tested here needs one.
    if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
      // Any type other than a list or text field would fail the cast below.
      if (preference instanceof ListPreference) {
        ((ListPreference) preference).setValue(value);
      } else {
        ((EditTextPreference) preference).setText(value);
      }
    }
  }

  @Test
  public void opensSettingsAndSavesChoices() {
    CameraXLivePreviewActivity camera = AppStart.open().get();
    camera.findViewById(R.id.settings_button).performClick();
    Intent intent = shadowOf(camera).getNextStartedActivity();
    // Enum constants keep their identity through Serializable, so assertSame holds even if the
    // extra was copied.
    assertSame(SettingsActivity.LaunchSource.CAMERAX_LIVE_PREVIEW, intent.getSerializableExtra("extra_launch_source"));
    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    AppStart.idle(0);
    assertEquals(settings.getString(R.string.pref_screen_title_camerax_live_preview),
        settings.getSupportActionBar().getTitle());
    PreferenceFragment fragment =
        (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_container);
    assertTrue(fragment instanceof LivePreviewPreferenceFragment);
    SharedPreferences saved = PreferenceManager.getDefaultSharedPreferences(settings);

    PreferenceCategory category =
        (PreferenceCategory) fragment.findPreference(settings.getString(R.string.pref_category_key_camera));
    assertEquals(1, category.getPreferenceCount());
    ListPreference resolution = (ListPreference) category.getPreference(0);
    assertEquals(settings.getString(R.string.pref_key_camerax_target_resolution), resolution.getKey());
    assertEquals("2000x2000", resolution.getEntries()[0]);
    assertEquals("100x100", resolution.getEntries()[8]);
    assertEquals("Default", resolution.getSummary());
    choose(resolution, "800x800");
    assertEquals("800x800", resolution.getSummary());
    // setValue writes through to the default SharedPreferences, which the test reads back under
    // the same key.
    assertEquals("800x800", saved.getString(resolution.getKey(), null));

    ListPreference landmarks = (ListPreference) fragment.findPreference(
        settings.getString(R.string.pref_key_live_preview_face_detection_landmark_mode));
    assertEquals(landmarks.getEntry(), landmarks.getSummary());
    // Value "1" is shown as the first entry's label, because the summary follows the entry, not
    // the raw value.
    choose(landmarks, "1");
    assertEquals(landmarks.getEntries()[0], landmarks.getSummary());
    assertEquals("1", saved.getString(landmarks.getKey(), null));

    EditTextPreference minFaceSize = (EditTextPreference) fragment.findPreference(
        settings.getString(R.string.pref_key_live_preview_face_detection_min_face_size));
    assertEquals("0.1", minFaceSize.getSummary());
    choose(minFaceSize, "1");
    assertEquals("1", minFaceSize.getSummary());
    assertEquals("1", saved.getString(minFaceSize.getKey(), null));
    // "1.5" is above 1 and "abc" is not a number; each must be refused with a toast and leave the
    // saved "1" alone.
    for (String bad : new String[] {"1.5", "abc"}) {
      // Toasts are cleared first, so the toast checked below must come from this choice and not
      // the previous one.
      ShadowToast.reset();
      choose(minFaceSize, bad);
      assertEquals(settings.getString(R.string.pref_toast_invalid_min_face_size), ShadowToast.getTextOfLatestToast());
      assertEquals("1", saved.getString(minFaceSize.getKey(), null));
    }
  }
}
