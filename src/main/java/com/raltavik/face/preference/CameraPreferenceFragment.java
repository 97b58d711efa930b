/*
 * Fills in and validates the camera and face detection preference screen inflated from
 * preference_live_preview_quickstart. onCreate inflates the XML and then runs the setup methods,
 * which look preferences up by key, so the inflation must come first. The livePreviewMode flag
 * decides whether the screen offers fixed target resolutions or per-camera preview sizes read from
 * the device cameras. Each setup step installs a change listener that refreshes the summary and,
 * for camera choices, writes a dependent value through CameraSettings.
 */
package com.raltavik.face.preference;

import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.raltavik.face.CameraUtils;
import com.raltavik.face.us.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Configures camera and face detection settings. */
public class CameraPreferenceFragment extends PreferenceFragment {
    /**
     * Read only in setupCameraCategory, so it must be set before onCreate, as the subclass
     * constructor does.
     */
    protected boolean livePreviewMode;


    /**
     * Called when a preview size is picked. It looks up the picture size paired with that preview
     * size and stores it under the picture size key. Options without a picture size are absent
     * from the map, so null is stored for them. Returning true lets the ListPreference keep the
     * new value.
     */
    private boolean onCameraChoiceChanged(
            ListPreference cameraPreference,
            @StringRes int pictureSizePreferenceKeyId,
            Map<String, String> pictureSizeOptions,
            Preference p,
            Object o) {
        String value = (String) o;
        // Update the summary text with the latest value
        cameraPreference.setSummary(value);
        // Also update the corresponding picture size setting
        CameraSettings.savePreferenceString(
                getActivity(), pictureSizePreferenceKeyId, pictureSizeOptions.get(value));
        return true;
    }
    /**
     * The ListPreference persists the value itself, and it is also written explicitly under the
     * target resolution key through CameraSettings.
     */
    private boolean onTargetResolutionChanged(
            ListPreference cameraPreference, Preference p, Object o) {
        String value = (String) o;
        // Update the summary text with the latest value
        cameraPreference.setSummary(value);
        // Also save the target resolution setting
        CameraSettings.savePreferenceString(
                getActivity(), R.string.pref_key_camerax_target_resolution, value);
        return true;
    }

    /**
     * Accepts only numbers from 0 to 1 inclusive. For example, "0.1" and "1" are kept, while "1.5"
     * or "abc" show a toast and return false, which makes the preference keep its previous text.
     */
    private boolean onMinFaceSizeChanged(EditTextPreference minFaceSizePreference, Preference p, Object o) {
        try {
            float minFaceSize = Float.parseFloat((String) o);
            if (minFaceSize >= 0.0f && minFaceSize <= 1.0f) {
                minFaceSizePreference.setSummary((String) o);
                return true;
            }
        } catch (NumberFormatException e) {
            // Fall through intentionally.
        }
        Toast.makeText(getActivity(), R.string.pref_toast_invalid_min_face_size, Toast.LENGTH_LONG)
                .show();
        return false;
    }

    private void setupCameraCategory() {
       PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.pref_category_key_camera));
        // Live preview mode drops both preview size lists and offers target resolutions. Otherwise
        // the target resolution is dropped, and one list is built for the back camera and one for
        // the front camera.
        if (livePreviewMode) {
            category.removePreference(findPreference(getString(R.string.pref_key_rear_camera_preview_size)));
            category.removePreference(
                    findPreference(getString(R.string.pref_key_front_camera_preview_size)));
            setupTargetResolution();
        } else {
            category.removePreference(findPreference(getString(R.string.pref_key_camerax_target_resolution)));
            populateCameraList(
                    R.string.pref_key_rear_camera_preview_size,
                    R.string.pref_key_rear_camera_picture_size,
                    CameraInfo.CAMERA_FACING_BACK);
            populateCameraList(
                    R.string.pref_key_front_camera_preview_size,
                    R.string.pref_key_front_camera_picture_size,
                    CameraInfo.CAMERA_FACING_FRONT);
        }
    }

    /**
     * Opens the camera for the given facing and fills the preview size list from its supported
     * options. It also remembers which picture size goes with each preview size, for use by
     * onCameraChoiceChanged.
     */
    private void populateCameraList(
            @StringRes int cameraPreviewSizePreferenceId,
            @StringRes int cameraPictureSizePreferenceId,
            int cameraFacing) {
        Camera camera = null;
        try {
            ListPreference cameraPreference =
                    (ListPreference) findPreference(getString(cameraPreviewSizePreferenceId));
            try {
                camera = Camera.open(cameraFacing);
                List<CameraUtils.CameraOption> cameraOptions = CameraUtils.getSupportedOptions(camera);
                String[] cameraPreviewSizeStrings = new String[cameraOptions.size()];
                // Holds only options that have a picture size, keyed by the preview size string.
                Map<String, String> cameraPictureSizePreferenceToLabel = new HashMap<>();
                for (int i = 0; i < cameraOptions.size(); i++) {
                    CameraUtils.CameraOption option = cameraOptions.get(i);
                    cameraPreviewSizeStrings[i] = option.previewSize.toString();
                    if (option.pictureSize != null) {
                        cameraPictureSizePreferenceToLabel.put(option.previewSize.toString(), option.pictureSize.toString());
                    }
                }
                // Entries and entry values are the same strings, so the stored value is the
                // preview size text itself.
                cameraPreference.setEntries(cameraPreviewSizeStrings);
                cameraPreference.setEntryValues(cameraPreviewSizeStrings);
                // getEntry is null when nothing is stored yet or when the stored value is not
                // among the new entries. In that case the option nearest 480x360 is chosen, and
                // its picture size, or null, is saved.
                if (cameraPreference.getEntry() == null) {
                    // Default to the option closest to 480x360
                    CameraUtils.CameraOption defaultOption =
                            CameraUtils.findClosestOption(camera, 480, 360);
                    String value = defaultOption.previewSize.toString();
                    cameraPreference.setValue(value);
                    cameraPreference.setSummary(value);
                    CameraSettings.savePreferenceString(
                            getActivity(),
                            cameraPictureSizePreferenceId,
                            defaultOption.pictureSize != null ? defaultOption.pictureSize.toString() : null);
                } else {
                    cameraPreference.setSummary(cameraPreference.getEntry());
                }
                // The listener captures the map built above, so it reflects the options read when
                // the screen was set up.
                cameraPreference.setOnPreferenceChangeListener(
                        (p, o) ->
                                onCameraChoiceChanged(
                                        cameraPreference,
                                        cameraPictureSizePreferenceId,
                                        cameraPictureSizePreferenceToLabel,
                                        p,
                                        o));
            } catch (Exception exception) {
                // The camera options could not be read, so the preference is hidden.
                ((PreferenceCategory) findPreference(getString(R.string.pref_category_key_camera)))
                        .removePreference(cameraPreference);
            }
        } finally {
            // The camera is released on every path, including failure, so other code can open it
            // later.
            if (camera != null) {
                camera.release();
            }
        }
    }

    private void setupTargetResolution() {
        ListPreference cameraPreference =
                (ListPreference) findPreference(getString(R.string.pref_key_camerax_target_resolution));

        // Nine fixed square sizes, largest first, used as both labels and stored values.
        String[] sizeStrings = {"2000x2000", "1600x1600", "1200x1200", "1000x1000", "800x800", "600x600",
                "400x400", "200x200", "100x100"};

        cameraPreference.setEntries(sizeStrings);
        cameraPreference.setEntryValues(sizeStrings);

        // Shows Default while no stored value matches one of these sizes.
        CharSequence summary =
                cameraPreference.getEntry() == null ? "Default" : cameraPreference.getEntry();
        cameraPreference.setSummary(summary);
        cameraPreference.setOnPreferenceChangeListener(
                (preference, newValue) -> onTargetResolutionChanged(cameraPreference, preference, newValue));
    }


    /**
     * Binds summaries for the four face detection list settings and for the minimum face size text
     * setting, which onMinFaceSizeChanged validates.
     */
    private void setupFaceDetection() {
        bindListSummary(R.string.pref_key_live_preview_face_detection_landmark_mode);
        bindListSummary(R.string.pref_key_live_preview_face_detection_contour_mode);
        bindListSummary(R.string.pref_key_live_preview_face_detection_classification_mode);
        bindListSummary(R.string.pref_key_live_preview_face_detection_performance_mode);

        EditTextPreference minFaceSizePreference =
                (EditTextPreference)
                        findPreference(getString(R.string.pref_key_live_preview_face_detection_min_face_size));
        minFaceSizePreference.setSummary(minFaceSizePreference.getText());
        minFaceSizePreference.setOnPreferenceChangeListener(
                (preference, newValue) -> onMinFaceSizeChanged(minFaceSizePreference, preference, newValue));
    }

    /**
     * Summaries show the entry label, not the stored value, so the new value is mapped to its
     * label through its index among the entry values.
     */
    private void bindListSummary(int id) {
        ListPreference pref = (ListPreference) findPreference(getString(id));
        pref.setSummary(pref.getEntry());
        pref.setOnPreferenceChangeListener(
                (preference, newValue) -> {
                    int index = pref.findIndexOfValue((String) newValue);
                    pref.setSummary(pref.getEntries()[index]);
                    return true;
                });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The XML must be inflated before the setup calls, since they find preferences by key and
        // cast them.
        addPreferencesFromResource(R.xml.preference_live_preview_quickstart);
        setupCameraCategory();

        setupFaceDetection();

    }
}
