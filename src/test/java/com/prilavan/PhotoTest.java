/*
 * Checks the photo flow that starts from a sensor point's details. An image picked from the
 * gallery, or taken with the camera, is previewed and uploaded, and the server must hold the same
 * bytes. MediaStoreProvider serves one generated JPEG under the media store authority, so the
 * gallery pick resolves to a real file. uploadAndCheck finds the upload by a name built from the
 * user's name, the second of the upload and the extension. It tries each second from the tap until
 * after the success message.
 */
package com.prilavan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.imageio.ImageIO;

public class PhotoTest extends AppTestBase {

    /** Android's media store, which Robolectric lacks: one image, with its file in the _data column. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static so the test can set it before Robolectric creates the provider, and it must be
         * set before any query or openFile call.
         */
        static File image;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query, whatever its URI, projection or selection, returns one row holding only
            // the file's path in the _data column.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{image.getAbsolutePath()});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        /**
         * Writes are not served: insert returns null, and delete and update report no rows.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * A content URI in the external images table with id 1; the provider ignores the id and serves
     * its one image.
     */
    private static final Uri PICKED = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");

    private File galleryImage() throws Exception {
        File image = new File(app.getCacheDir(), "IMG_0001.jpg");
        // A blank 16 by 12 RGB image encoded as JPEG gives real file bytes to compare with the
        // server's copy.
        ImageIO.write(new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "jpg", image);
        MediaStoreProvider.image = image;
        // Registering under MediaStore.AUTHORITY routes the app's content resolver calls for
        // PICKED to this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        return image;
    }

    /** Opens the photo dialog from the SOP's details. */
    private void openThePhotoDialog() {
        signInToProject("Northtown Water");
        setPosition(32.1, 34.8);
        waitFor("the SOP", () -> sopMarker("Herzl 21") != null);
        GoogleMap map = googleMap();
        map.clickMarker(sopMarker("Herzl 21"));
        map.clickInfoWindow();
        // idle lets the details dialog open before its photo button is tapped.
        idle();
        clickInDialog(R.id.imageViewItemOpenGallery);
    }

    /** Opens the SOP's gallery dialog, picks the image there and waits for its preview. */
    private void pickFromTheGallery() {
        openThePhotoDialog();
        clickInDialog(R.id.imageGalleryItemOpenGallery);
        // The tap must have started an ACTION_PICK activity for a result, which the test answers
        // with RESULT_OK and PICKED as the data.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(PICKED));
        waitFor("the preview", () -> dialogView(R.id.imageGalleryItemPreviewUploadLayout).isShown());
    }

    /** Taps Upload and checks that the server stored exactly these bytes, under the user's name, the time and the extension. */
    private void uploadAndCheck(byte[] expected, String extension) {
        // Epoch seconds taken before the tap, so the search below covers every second the server
        // could have put in the name.
        long start = System.currentTimeMillis() / 1000;
        clickInDialog(R.id.imageGalleryButtonUpload);
        String uploaded = activity.getString(R.string.upload_image_success);
        waitFor("the upload message", () -> uploaded.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        byte[] stored = null;
        // Tries each second from the start up to now and stops at the first name the server knows:
        // with start 100 and now 101, it tries at most two names.
        for (long s = start; s <= System.currentTimeMillis() / 1000 && stored == null; s++) {
            // The name is the user's display name, two underscores, the local date and time as
            // yyyy-MM-dd--HH-mm-ss in the default locale, and then the extension.
            stored = server.upload("Dana Installer__" + new SimpleDateFormat("yyyy-MM-dd--HH-mm-ss", Locale.getDefault()).format(new Date(s * 1000)) + extension);
        }
        assertArrayEquals(expected, stored);
    }

    @Test
    public void aPhotoPickedFromTheGalleryIsUploadedForTheSensor() throws Exception {
        File image = galleryImage();
        pickFromTheGallery();
        uploadAndCheck(Files.readAllBytes(image.toPath()), ".jpg");
    }

    @Test
    public void aCameraShotSavedAfterThePhotoTickIsShownAndUploaded() throws Exception {
        openThePhotoDialog();
        clickInDialog(R.id.imageGalleryItemOpenCamera);
        ShadowActivity.IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture intent carries the output URI, and its last segment names the file in the
        // app's external files directory that the camera is to fill.
        File file = new File(app.getExternalFilesDir(null), output.getLastPathSegment());
        // The camera app takes its time: the worker's photo ticks find the file still empty.
        long saved = System.currentTimeMillis() + 1500;
        waitFor("the camera app", () -> System.currentTimeMillis() >= saved);
        // The file already exists at this point but is still empty, as the photo ticks found it.
        assertEquals(0, file.length());
        ImageIO.write(new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "jpg", file);
        byte[] shotBytes = Files.readAllBytes(file.toPath());
        // The result intent carries no data, because the photo is in the output file.
        shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, new Intent());
        waitFor("the preview", () -> dialogView(R.id.imageGalleryItemPreviewUploadLayout).isShown());
        // A camera shot is stored with .jpeg, where a gallery image keeps .jpg.
        uploadAndCheck(shotBytes, ".jpeg");
    }

    @Test
    public void aPickedImageWhoseStreamKnowsNoSizeBeforeReadingIsShown() throws Exception {
        byte[] bytes = Files.readAllBytes(galleryImage().toPath());
        // As a provider that serves the image through a pipe: nothing is available before reading.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(PICKED, () -> new FilterInputStream(new ByteArrayInputStream(bytes)) {
            @Override public int available() { return 0; }
        });
        // pickFromTheGallery waits for the preview, so the test passes only if the image is read
        // without relying on available().
        pickFromTheGallery();
    }

    private Marker sopMarker(String address) {
        for (Marker m : googleMap().getMarkers()) {
            // Only visible markers count, and a title that begins with the address matches even
            // with more text after it.
            if (m.isVisible() && m.getTitle() != null && m.getTitle().startsWith(address)) return m;
        }
        return null;
    }
}
