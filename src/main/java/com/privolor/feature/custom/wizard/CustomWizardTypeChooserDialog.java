/*
 * Shows a bottom sheet offering three wallpaper types for one gallery image, whose path
 * newInstance stores in the arguments. Each option logs its choice with place dialog, opens the
 * matching editor with that path and dismisses the sheet. Close only dismisses.
 */
package com.privolor.feature.custom.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.privolor.feature.custom.FragmentCustomImageEdit;
import com.privolor.feature.custom.FragmentCustomParallaxEditor;
import com.privolor.feature.custom.FragmentCustomSlideshowEditor;
import com.privolor.helper.EventLogger;
import com.privolor.livewallpaperpro.R;

public class CustomWizardTypeChooserDialog extends BottomSheetDialogFragment {


    public static CustomWizardTypeChooserDialog newInstance(String imgPath) {
        Bundle args = new Bundle();
        args.putString("arg_img_path", imgPath);

        CustomWizardTypeChooserDialog fragment = new CustomWizardTypeChooserDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bottom_sheet_custom_lw_chooser, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View close = view.findViewById(R.id.custom_wizard_chooser_close);
        View createImageOption = view.findViewById(R.id.customWizardChooserCreateImage);
        View createSlideshowOption = view.findViewById(R.id.customWizardChooserCreateSlideshow);
        View createParallaxOption = view.findViewById(R.id.customWizardChooserCreateParallax);

        close.setOnClickListener(v -> {
            dismiss();
        });

        createImageOption.setOnClickListener(v -> {
            EventLogger.logCtOptionClickWithPlace("image", "dialog");
            FragmentCustomImageEdit.openEditor(getContext(), getImagePath());
            dismiss();
        });

        createSlideshowOption.setOnClickListener(v -> {
            EventLogger.logCtOptionClickWithPlace("slideshow", "dialog");
            FragmentCustomSlideshowEditor.openWithImages("file://"+getImagePath());
            dismiss();
        });

        createParallaxOption.setOnClickListener(v -> {
            EventLogger.logCtOptionClickWithPlace("parallax", "dialog");
            FragmentCustomParallaxEditor.openEditor("file://"+getImagePath());
            dismiss();
        });
    }

    private String getImagePath() {
        Bundle args = getArguments();
        if (args == null) return "";
        return args.getString("arg_img_path", "");
    }
}
