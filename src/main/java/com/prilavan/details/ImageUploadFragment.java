/*
 * Dialog for attaching a photo to an item. The camera and gallery buttons ask the global logger to
 * take or pick an image, and the chosen image comes back through showPreview, which shows a scaled
 * preview and keeps its Uri as the pending image. Upload hands itemType, itemId and that Uri to
 * the logger, shows the progress bar and disables the buttons. showUploadResult ends that state
 * with a toast, clears the pending image on success and enables the buttons again. The grid's
 * adapter is created empty.
 */
package com.prilavan.details;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import app.imaging.ImageResizer;

import com.prilavan.R;
import com.prilavan.globals.AppGlobals;

public class ImageUploadFragment extends DialogFragment {

    private int itemId;
    private String itemType;
    private ProgressBar uploadProgress;
    private ImageGalleryAdapter adapter;
    private GridView gridView;
    private View openCameraButton;
    private View openGalleryButton;
    private View uploadButton;
    private View discardButton;
    private ImageView previewImage;
    private View previewLayout;

    /**
     * The pending image: set only by showPreview, cleared by clearUpload, and null while nothing
     * is pending.
     */
    private Uri imageUri;

    public static ImageUploadFragment newInstance(int itemId, String itemType) {
        ImageUploadFragment fragment = new ImageUploadFragment();
        // Set as plain fields, not arguments, so a fragment that the system recreates starts with
        // 0 and null here.
        fragment.itemId = itemId;
        fragment.itemType = itemType;
        return fragment;
    }

    /**
     * Toggles the four action buttons together; they are disabled from the upload click until
     * showUploadResult.
     */
    private void setButtonsEnabled(boolean flag) {
        try {
            discardButton.setEnabled(flag);
            uploadButton.setEnabled(flag);
            openCameraButton.setEnabled(flag);
            openGalleryButton.setEnabled(flag);
        }
        catch (Throwable err) {
            AppGlobals.logError(err);
        }
    }


    /**
     * Drops the pending image and hides the preview; the old bitmap stays in previewImage until
     * showPreview replaces it.
     */
    private void clearUpload() {
        try {
            imageUri = null;
            previewLayout.setVisibility(View.GONE);
        }
        catch (Throwable err) {
            AppGlobals.logError(err);
        }
    }

    //
    // Fragment
    //

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Hide the preview when no image is pending
            if (imageUri == null) {
                previewLayout.setVisibility(View.GONE);
            }
        }
        catch (Throwable err) {
            AppGlobals.logError(err);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Returned as is if inflation throws.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        try {

            view = inflater.inflate(R.layout.item_image_gallery, container, false);

        }
        catch (Throwable err) {
            AppGlobals.logError(err);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        try {

            uploadProgress = view.findViewById(R.id.imageGalleryUploadingProgressBar);
            openCameraButton = view.findViewById(R.id.imageGalleryItemOpenCamera);
            openGalleryButton = view.findViewById(R.id.imageGalleryItemOpenGallery);
            previewImage = view.findViewById(R.id.imageGalleryItemPreviewUpload);
            previewLayout = view.findViewById(R.id.imageGalleryItemPreviewUploadLayout);

            gridView = view.findViewById(R.id.imageGalleryItemGrid);

            // A null list gives an empty adapter, so the grid starts with no images.
            adapter = new ImageGalleryAdapter(getActivity(),null);
            gridView.setAdapter( adapter );

            uploadButton = view.findViewById(R.id.imageGalleryButtonUpload);
            discardButton = view.findViewById(R.id.imageGalleryButtonDiscard);

            openCameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Only starts the capture; the preview appears when showPreview is called
                        // with the result.
                        AppGlobals.getInstance().getLogger().takePhoto();
                    }
                    catch (Throwable err) {
                        AppGlobals.logError(err);
                    }
                }
            });

            openGalleryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        AppGlobals.getInstance().getLogger().pickImage();
                    }
                    catch (Throwable err) {
                        AppGlobals.logError(err);
                    }
                }
            });

            uploadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Sends whatever imageUri holds at click time, which is null when nothing
                        // is pending. If this call throws, the progress bar and the buttons are
                        // left as they were.
                        AppGlobals.getInstance().getLogger().uploadImage(itemType, itemId, imageUri);
                        // Show progress indicator
                        uploadProgress.setVisibility(View.VISIBLE);
                        // Disable buttons while uploading
                        setButtonsEnabled(false);
                    }
                    catch (Throwable err) {
                        AppGlobals.logError(err);
                    }
                }
            });

            discardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clearUpload();
                }
            });

        }
        catch (Throwable err) {
            AppGlobals.logError(err);
        }
    }

    public void showPreview(byte[] encodedImage, Uri imageUri) {
        try {
            // Decodes from the Uri's path through ImageResizer with the bounds 1000 and 562. A
            // null Uri throws here before imageUri is replaced, so the earlier pending image
            // stays.
            Bitmap bitmap = ImageResizer.getInstance().decodeScaledBitmap(imageUri.getPath(), 1000.0F, 562.0F);
            previewImage.setImageBitmap(bitmap);
            this.imageUri = imageUri;
            previewLayout.setVisibility(View.VISIBLE);
        }
        catch (Throwable err) {
            AppGlobals.logError(err);
        }
    }

    public void showUploadResult(boolean success) {
        try {
            // getString needs the fragment to be attached. If it or the toast throws, the progress
            // bar stays visible and the buttons stay disabled.
            AppGlobals.getInstance().getActivity().showToast(getString(success ? R.string.upload_image_success : R.string.upload_image_failed));
            // On failure the pending image is kept, so Upload can be pressed again.
            if (success) {
                clearUpload();
            }
            // Hide progress indicator
            uploadProgress.setVisibility(View.GONE);
            // Enable buttons
            setButtonsEnabled(true);
        }
        catch (Throwable err) {
            AppGlobals.logError(err);
        }
    }

}
