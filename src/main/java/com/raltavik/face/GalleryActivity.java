/*
 * Lists the regular files directly inside the folder named by the rootDirectory extra, sorts them
 * newest first by last-modified time, and shows one ImagePreviewFragment per file in a ViewPager2.
 */
package com.raltavik.face;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.raltavik.face.us.R;
import com.raltavik.face.viewer.ImagePreviewFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Pages through the photos of the folder given in the "rootDirectory" extra, newest first. */
public class GalleryActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_gallery);
    // RESULT_OK makes the camera screen reload its thumbnail when the user comes back.
    setResult(RESULT_OK);

    String root = getIntent().getStringExtra("rootDirectory");
    // With no extra, or when listFiles returns null (not a directory, I/O error), the list stays
    // empty and the pager shows no pages.
    File[] listed = root == null ? null : new File(root).listFiles(File::isFile);
    List<File> files = new ArrayList<>();
    if (listed != null) {
      files.addAll(Arrays.asList(listed));
    }
    // b is compared before a, so the order is descending: a file modified at 2000 ms comes before
    // one at 1000 ms.
    Collections.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));

    ViewPager2 pager = findViewById(R.id.photo_view_pager);
    pager.setAdapter(
        new FragmentStateAdapter(this) {
          @NonNull
          @Override
          public Fragment createFragment(int position) {
            // position runs from 0 to files.size() - 1 as reported by getItemCount; the list is
            // not changed after onCreate.
            return ImagePreviewFragment.FACTORY.newInstance(files.get(position));
          }

          @Override
          public int getItemCount() {
            return files.size();
          }
        });
  }
}
