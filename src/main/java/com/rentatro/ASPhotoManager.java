package com.rentatro;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.api.ResultHolder;

import com.prilavan.globals.AppGlobals;
import com.prilavan.globals.CInstallWorker;
import com.prilavan.globals.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * this is a helper class to handle the use of the hardware photo camera and of the image gallery.
 */
public class ASPhotoManager
{
    /**
     * the possible sources to take a photo with - image or video.
     */
    public enum PhotoSource
    {
        /**
         * use image as the photo source.
         */
        IMAGE,
        /**
         * use video as the photo source.
         */
        VIDEO
    }//PhotoSource


    /**
     * the listener for the result of taking a photo.
     */
    public interface PhotoListener
    {
        /**
         * this is called when a photo was received successfully.
         *
         * @param photoBytes the photo bytes.
         * @param photoUri   a location that holds the photo.
         * @return should be 0 if the photo is handled successfully, or any other error code.
         */
        int onImageReceived(byte[] photoBytes, Uri photoUri);

        /**
         * this is called when the photo cannot be taken, e.g. when the permissions were not given.
         */
        void onCancelled();

    }//PhotoListener


    /**
     * request codes come back through the activity's result callbacks and are matched by value, so
     * they must stay distinct; the permission callback matches on REQUEST_PERMISSION_CAMERA.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 100;
    private static final int REQUEST_PICK_IMAGE = 101;
    private static final int REQUEST_PERMISSION_CAMERA = 85;

    /**
     * empty subclass so a provider entry of its own can be declared; the URI is built with
     * FileProvider.getUriForFile and the authority package name + ".provider".
     */
    public static class AqsFileProvider extends FileProvider
    {
    }//AqsFileProvider

    /**
     * holds either the camera output URI or the URI picked from the gallery; deliverPickedImage
     * clears it after a delivery or a failure.
     */
    public Uri photoUri = null;
    public String photoPath = null;

    /**
     * kept across the permission round trip, so onRequestPermissionsResult can retry with it or
     * cancel it.
     */
    public PhotoListener photoListener;

    /**
     * make a request to take a photo
     *
     * @param takeType the wanted source to take a photo
     * @param listener the listener to be notified upon finishing the process or upon cancel
     * @return 0 if the request was successfully received, else an error code
     */
    public int takePhoto(final PhotoSource takeType, final PhotoListener listener)
    {
        // return codes: 13 no main activity, 46 permissions missing (a request may have been
        // issued), 3 no file created, 39 any exception. takeType is not read, and an image capture
        // is always requested.
        int nRc = 0;

        AppGlobals.getInstance().getLogger();

        final MainActivity activity = AppGlobals.getInstance().getActivity();
        if (activity == null)
        {
            nRc = 13; // no activity available
        }

        try
        {
            if (nRc == 0)
            {
                photoListener = listener;

                // both CAMERA and WRITE_EXTERNAL_STORAGE must be granted; if either is missing,
                // nothing is captured now and the capture can restart from
                // onRequestPermissionsResult.
                if ((PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA))
                        || PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                    nRc = 46; // camera permissions are missing

                    ensurePermissions(activity, listener);
                }
            }//if

            if (nRc == 0)
            {
                Intent takePictureIntent = new Intent();
                takePictureIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);

                ResultHolder<File> createdFile = new ResultHolder<>();
                nRc = createTempImageFile(createdFile);

                if (nRc == 0)
                {
                    if (createdFile.value == null)
                    {
                        nRc = 3; // no file was created
                    }
                    else
                    {
                        Context context = activity.getApplicationContext();
                        // getUriForFile throws when no provider matches this authority or the file
                        // lies outside its configured paths; the catch below turns that into 39.
                        photoUri = FileProvider.getUriForFile(activity, context.getPackageName() + ".provider", createdFile.value);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    }
                }

                // the camera starts only with a file to write to.
                if (nRc == 0)
                {
                    activity.startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                    AppGlobals.log("camera Intent was sent."); //$NON-NLS-1$
                }
            }
        }
        catch (Throwable t)
        {
            // this also catches a ClassCastException thrown in createTempImageFile, which sits
            // outside that method's IOException catch.
            AppGlobals.logError(t);
            nRc = 39;
        }

        return nRc;
    }//takePhoto

    /**
     * create a temporary empty image file to pass to the camera intent as the file to save the image we took.
     *
     * @param result will hold the created file; please don't set to null.
     * @return 0 if the file was created successfully; otherwise an error code.
     */
    private int createTempImageFile(ResultHolder<File> result)
    {
        int nRc = 0;

        // the install worker is used as the Context; a failed cast escapes this method and reaches
        // takePhoto's catch.
        Context context = (CInstallWorker) AppGlobals.getInstance().getLogger();

        // the prefix is "PNG_" + yyyyMMdd_HHmmss + "_"; createTempFile appends random digits and
        // ".jpeg", so two calls in the same second still get distinct files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()); //$NON-NLS-1$
        String imageFileName = "PNG_" + timeStamp + "_";     //$NON-NLS-1$ //$NON-NLS-2$
        // when this returns null, createTempFile falls back to the default temp directory.
        File storageDir = context.getExternalFilesDir(null);
        File image = null;

        try
        {
            image = File.createTempFile(
                    imageFileName,  // prefix
                    ".jpeg",
                    storageDir      // directory
            );

            // photoPath carries a "file:" prefix, so it is a URI-style string rather than a plain
            // path.
            photoPath = "file:" + image.getAbsolutePath();

            result.value = image;

            AppGlobals.log("create temp image file: '" + photoPath + "'.");
        }
        catch (IOException e)
        {
            AppGlobals.logError(e);
            nRc = 39;
        }

        return nRc;
    }//createTempImageFile

    /**
     * this is used to handle the permissions for the Camera.
     * the permissions are requested unless a rationale should be shown for them; in that case the listener is cancelled.
     *
     * @param requester the calling activity
     */
    private void ensurePermissions(final Activity requester, final PhotoListener listener)
    {
        try
        {
            // permissions are requested only when no rationale is due for either one; otherwise
            // the listener is cancelled at once and photoListener stays set.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(requester, Manifest.permission.CAMERA)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(requester, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                ActivityCompat.requestPermissions(requester, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_CAMERA);
            }
            else if (listener != null)
            {
                listener.onCancelled();
            }
        }
        catch (Throwable e)
        {
            AppGlobals.logError(e);
        }
    }//ensurePermissions

    /**
     * called when the requesting activity handles with the user permissions for the camera (used in case the permissions were not given before).
     *
     * @param requestCode  the code given to the requester.
     * @param permissions  not used, gets back what we sent .
     * @param grantResults Whether the permission is granted or user canceled.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == REQUEST_PERMISSION_CAMERA)
        {
            // If request is cancelled, the result arrays are empty (i.e. will have length 0).
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {//permission granted
                // takePhoto checks both permissions again, so a denied storage permission leads
                // back into ensurePermissions.
                takePhoto(PhotoSource.IMAGE, photoListener);
            }
            else
            {//permission denied
                if (photoListener != null)
                {
                    photoListener.onCancelled();
                    photoListener = null;
                }
            }
        }//if
    }//onRequestPermissionsResult

    /**
     * the receival of the request result - stores the uri of an image picked from the gallery.
     *
     * @param requestCode should be REQUEST_PICK_IMAGE to indicate a gallery activity (handled here).
     * @param resultCode  should be RESULT_OK in order to get the data. otherwise it is ignored.
     * @param data        holds the uri of the picked image.
     * @return always 0.
     */
    public int onActivityResult(int requestCode, int resultCode, Intent data)
    {
        int nRc = 0;

        // only gallery picks are handled; the URI is just stored, and deliverPickedImage must be
        // called afterwards to hand the bytes to the listener.
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == Activity.RESULT_OK && (data != null))
        {
            try
            {
                photoUri = data.getData();
                AppGlobals.getInstance().getActivity();
                data.getData();
            }
            catch (Throwable t)
            {
                AppGlobals.logError(t);
            }
        }//if

        return nRc;
    }//onActivityResult

    /**
     * makes a request from the android system to open the image gallery so the user can select an image from there.
     */
    public void pickImage(final PhotoListener listener)
    {
        // failures, including a null main activity, are only logged; this method has no return
        // code.
        try
        {
            Activity activity = AppGlobals.getInstance().getActivity();

            photoListener = listener;

            Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

            activity.startActivityForResult(pickIntent, REQUEST_PICK_IMAGE);
        }
        catch (Throwable e)
        {
            AppGlobals.logError(e);
        }
    }//pickImage

    /**
     * does nothing and returns 0 unless the listener, the URI and the context are all set;
     * otherwise it returns the listener's code, or 39 when the image cannot be opened or read.
     */
    public int deliverPickedImage()
    {
        int nRc = 0;

        Context context = (CInstallWorker) AppGlobals.getInstance().getLogger();

        try
        {
            if (photoListener != null && photoUri != null && context != null)
            {
                try (InputStream is = context.getContentResolver().openInputStream(photoUri)) //get the input stream
                {
                    // read whole, since a provider's stream may report 0 available bytes before
                    // reading; when it holds nothing, nothing is delivered and photoUri and
                    // photoListener stay set.
                    byte[] bytes = readAllBytes(is);
                    if (bytes.length > 0)
                    {
                        AppGlobals.log("Got picture. size: " + String.valueOf(bytes.length));
                        nRc = photoListener.onImageReceived(bytes, photoUri);
                        if (nRc != 0)
                        {
                            AppGlobals.log("IASPhotoManagerClintListener not use the picture well. nRc: " + String.valueOf(nRc));
                        }

                        // cleared whatever code the listener returned, so each pick is delivered at
                        // most once.
                        photoUri = null;
                        photoListener = null;
                    }
                }
            }
        }
        catch (Throwable t)
        {
            AppGlobals.logError(t);

            nRc = 39;
            photoUri = null;
            photoListener = null;
        }

        return nRc;
    }//deliverPickedImage

    public int cancel()
    {
        int nRc = 0;

        AppGlobals.getInstance().getLogger();

        return nRc;
    }//cancel

    public int dispose()
    {
        int nRc = 0;

        AppGlobals.getInstance().getLogger();

        return nRc;
    }//dispose

    /**
     * reads in 1 KB chunks until end of stream and keeps the whole image in memory; the caller
     * closes the stream.
     */
    private byte[] readAllBytes(InputStream is) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] content = new byte[1024];
        int bytes;
        while ((bytes = is.read(content)) != -1)
        {
            bos.write(content, 0, bytes);
        }

        return bos.toByteArray();
    }//readAllBytes
}//ASPhotoManager
