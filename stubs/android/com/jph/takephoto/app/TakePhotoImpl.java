// Stand-in for the photo picker library: picks (ACTION_GET_CONTENT, request code 0x7101) or
// captures (ACTION_IMAGE_CAPTURE, request code 0x7102) an image, crops it to a centred square and
// writes "<name>_crop.jpg" into the activity's cache dir.
package com.jph.takephoto.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.jph.takephoto.model.CropOptions;
import com.jph.takephoto.model.TImage;
import com.jph.takephoto.model.TResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TakePhotoImpl implements TakePhoto {
    private static final int REQUEST_PICK = 0x7101;
    private static final int REQUEST_CAPTURE = 0x7102;
    private static final String KEY_CAPTURE_URI = "takephoto_capture_uri";
    private static final String KEY_PENDING = "takephoto_pending_request";

    private final Activity activity;
    private final TakeResultListener listener;
    private Uri captureUri;
    private int pendingRequest;

    public TakePhotoImpl(Activity activity, TakeResultListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Here limit and options are ignored: one image is picked and later cropped to a centred
     * square. The library instead lets up to limit images be picked and crops them by the options.
     */
    @Override
    public void onPickMultipleWithCrop(int limit, CropOptions options) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        start(intent, REQUEST_PICK);
    }

    /**
     * options is ignored here too; the photo is always cropped to a centred square rather than to
     * the requested aspect.
     */
    @Override
    public void onPickFromCaptureWithCrop(Uri outPutUri, CropOptions options) {
        captureUri = outPutUri;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outPutUri);
        // Set the ClipData ourselves (as the platform would) so the framework does not try to turn a
        // file:// output into a media-store Uri, which fails where no media provider runs.
        if (outPutUri != null) {
            intent.setClipData(ClipData.newRawUri("", outPutUri));
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        start(intent, REQUEST_CAPTURE);
    }

    private void start(Intent intent, int requestCode) {
        try {
            pendingRequest = requestCode;
            activity.startActivityForResult(intent, requestCode);
        } catch (RuntimeException e) {
            pendingRequest = 0;
            listener.takeFail(null, "无法打开: " + e.getMessage());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState == null) return;
        captureUri = savedInstanceState.getParcelable(KEY_CAPTURE_URI);
        pendingRequest = savedInstanceState.getInt(KEY_PENDING, 0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(KEY_CAPTURE_URI, captureUri);
        outState.putInt(KEY_PENDING, pendingRequest);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PICK && requestCode != REQUEST_CAPTURE) return;
        pendingRequest = 0;
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.takeCancel();
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            listener.takeFail(null, "result code " + resultCode);
            return;
        }
        try {
            File source;
            if (requestCode == REQUEST_PICK) {
                Uri picked = data == null ? null : data.getData();
                if (picked == null) throw new IOException("no image picked");
                source = copyToCache(picked);
            } else {
                if (captureUri == null) throw new IOException("no capture uri");
                String scheme = captureUri.getScheme();
                source = (scheme == null || "file".equals(scheme))
                        ? new File(captureUri.getPath()) : copyToCache(captureUri);
            }
            File cropped = cropSquare(source);
            listener.takeSuccess(TResult.of(TImage.of(cropped.getAbsolutePath())));
        } catch (IOException | RuntimeException e) {
            listener.takeFail(null, e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    private File copyToCache(Uri uri) throws IOException {
        File out = new File(activity.getCacheDir(), "takephoto_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(out)) {
            if (in == null) throw new IOException("cannot open " + uri);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
        }
        return out;
    }

    private File cropSquare(File source) throws IOException {
        Bitmap src = BitmapFactory.decodeFile(source.getAbsolutePath());
        if (src == null) throw new IOException("cannot decode " + source);
        int side = Math.min(src.getWidth(), src.getHeight());
        Bitmap square = Bitmap.createBitmap(src, (src.getWidth() - side) / 2,
                (src.getHeight() - side) / 2, side, side);
        String name = source.getName();
        int dot = name.lastIndexOf('.');
        if (dot > 0) name = name.substring(0, dot);
        File out = new File(activity.getCacheDir(), name + "_crop.jpg");
        try (OutputStream os = new FileOutputStream(out)) {
            if (!square.compress(Bitmap.CompressFormat.JPEG, 90, os)) throw new IOException("cannot write " + out);
        }
        return out;
    }
}
