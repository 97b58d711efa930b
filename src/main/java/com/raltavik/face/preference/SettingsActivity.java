/*
 * Shows a settings screen chosen by the LaunchSource passed in the launching intent under
 * extra_launch_source. The source gives the action bar title and the preference fragment class,
 * which is created reflectively and placed in settings_container.
 */
package com.raltavik.face.preference;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.raltavik.face.us.R;

/** Hosts the preference fragment to configure settings. */
public class SettingsActivity extends AppCompatActivity {
  /** Propagate identifying information about the source of this activity to the fragment. */
  public enum LaunchSource {
    CAMERAX_LIVE_PREVIEW(
        R.string.pref_screen_title_camerax_live_preview, LivePreviewPreferenceFragment.class);

    private final int titleRes;
    private final Class<? extends PreferenceFragment> prefFragmentClass;

    LaunchSource(int titleRes, Class<? extends PreferenceFragment> prefFragmentClass) {
      this.titleRes = titleRes;
      this.prefFragmentClass = prefFragmentClass;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_settings);

    Intent intent = getIntent();
    // The caller must put a LaunchSource under this key, because the title and the fragment below
    // both depend on it.
    LaunchSource launchSource = (LaunchSource) intent.getSerializableExtra("extra_launch_source");

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(launchSource.titleRes);
    }

    try {
      // The framework fragment manager is used because the preference fragments are
      // android.preference fragments. Each one needs a no-argument constructor that newInstance
      // can reach from here.
      getFragmentManager()
          .beginTransaction()
          .replace(
              R.id.settings_container, launchSource.prefFragmentClass.getDeclaredConstructor().newInstance())
          .commit();
    } catch (Exception e) {
      // Reflection failures are rethrown unchecked.
      throw new RuntimeException(e);
    }
  }
}
