/*
 * Shows a single image file in a fragment. The Factory stores the file's absolute path in the
 * arguments under file_name. onCreateView returns a fresh ImageView, and onViewCreated hands that
 * view to loadImageInto, which asks Coil's shared image loader to decode the file into it
 * asynchronously.
 */
package com.raltavik.face.viewer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import coil.Coil;
import coil.ImageLoader;
import coil.request.ImageRequest;

import java.io.File;
import java.util.HashMap;

/** Displays one image in an {@link ImageView}. */
public final class ImagePreviewFragment extends Fragment {

  /**
   * This is the only Factory instance, since the Factory constructor is private.
   */
  public static final Factory FACTORY = new Factory();

  @Nullable
  @Override
  public View onCreateView(
    LayoutInflater inflater,
    @Nullable ViewGroup container,
    @Nullable Bundle savedInstanceState) {
    View placeholder = createPlaceholderView();
    // createPlaceholderView always returns a new ImageView, so that view is what the fragment
    // shows.
    return placeholder != null ? placeholder : inflater.inflate(0,container,false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
     loadImageInto(view);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    clearCachedViews();
  }
  private HashMap cachedViews ;

  public  void clearCachedViews() {
    if (this.cachedViews != null) {
      this.cachedViews.clear();
    }

  }
  @Nullable
  public final View createPlaceholderView() {
    return new ImageView(this.getContext());
  }

  /** Loads the file named in the arguments into the view when it is an {@link ImageView}. */
  public final void loadImageInto(View view) {

      // Without arguments nothing is loaded and the ImageView stays empty.
      if (this.getArguments() == null) {
          return;
      }

      String imageUri = this.getArguments().getString("file_name");
      File file = null ;
      if (imageUri != null) {
       file = new File(imageUri);
      }


    // Only an ImageView can receive the image, so any other view leaves the request unsent.
    if (!(view instanceof ImageView)) {
        view = null;
    }
    ImageView image = ( ImageView) view;
    if (image != null) {
        Context context = image.getContext();
        ImageLoader imageLoader = Coil.imageLoader(context);

        // enqueue returns at once, and Coil sets the drawable on the target when decoding
        // finishes, so this does not block the caller.
        ImageRequest.Builder builder = new ImageRequest.Builder(context);
        builder.data(file);
        builder.target(image);
        imageLoader.enqueue(builder.build());
    }
  }
  public static final class Factory {
      private Factory() {
      }

      public final ImagePreviewFragment newInstance(File image) {
          ImagePreviewFragment imagePreviewFragment = new ImagePreviewFragment();
          Bundle args = new Bundle();
          // loadImageInto reads the path back under the same file_name key.
          args.putString("file_name",image.getAbsolutePath());
          imagePreviewFragment.setArguments(args);
          return imagePreviewFragment;
      }
  }
}
