/*
 * Shows one text view bound to GalleryViewModel's text. onCreateView inflates the binding and gets
 * the view model scoped to this fragment. It observes the text with the view lifecycle owner, so
 * updates stop when the view is destroyed.
 */
package com.sydalio.iscan.ui.gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.sydalio.iscan.databinding.GalleryBinding;

public class GalleryFragment extends Fragment {

    private GalleryBinding binding;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        GalleryViewModel galleryViewModel =
                new ViewModelProvider(this).get(GalleryViewModel.class);

        binding = GalleryBinding.inflate(inflater, container, false);
        View root = binding.root;

        final TextView textView = binding.textGallery;
        galleryViewModel.getText().observe(getViewLifecycleOwner(), textView::setText);
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The fragment can outlive its view, so dropping the binding here keeps no reference to
        // the destroyed view tree.
        binding = null;
    }
}
