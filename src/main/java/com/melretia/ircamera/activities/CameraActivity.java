/*
 * Runs a loop of camera captures until captureCount pictures have passed the blur check. onCreate
 * parses the request and either starts the first capture or shows the permission dialog.
 * onActivityResult checks each picture: a blurred file is deleted and, after a three-second
 * message, taken again under the same number, while a sharp one is stored as ImageData. Once
 * enough pictures are kept, the list is returned together with sceneTypeId, which goes into the
 * response as a string.
 */
package com.melretia.ircamera.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.melretia.ircamera.R;
import com.melretia.ircamera.models.ImageData;
import com.melretia.ircamera.utils.DialogUtil;
import com.melretia.ircamera.utils.OpenCVChecks;
import com.melretia.utility.UriFileUtils;

import org.json.JSONObject;
import org.opencv.android.OpenCVLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.melretia.ircamera.utils.Config.DIALOG_TAG;

/**
 * Takes the pictures of one scene. In: String extra "cameraRequestJson" {"sceneTypeId",
 * "captureCount"}. Each picture is taken by the device's camera (ACTION_IMAGE_CAPTURE) into a file
 * named here, then checked for blur with OpenCVChecks; a blurred one is reported and taken again.
 * Out: RESULT_OK with String extra "cameraResponse", {"success", "data": [ImageData]}; RESULT_CANCELED
 * when the camera is left or refused.
 */
public class CameraActivity extends AppCompatActivity {

    /**
     * Codes passed to the dialogs and to the capture; onActivityResult acts only on
     * REQUEST_IMAGE_CAPTURE.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    private static final int REQUEST_QUALITY_CHECK_IN_PROGRESS = 11;
    private static final int REQUEST_QUALITY_IS_NOT_GOOD_ENOUGH = 12;
    private static final int REQUEST_IMAGE_CAPTURE = 2101;
    /**
     * How long the poor-quality dialog stays up before the retake starts.
     */
    private static final long POOR_QUALITY_MESSAGE_MS = 3000;

    private int sceneTypeId;
    private int captureCount;
    /**
     * The accepted pictures in order; its size gives the number of the next picture.
     */
    private final List<ImageData> images = new ArrayList<>();
    /**
     * The file the running capture writes to; onActivityResult checks, measures and records it.
     */
    private File currentFile;
    private DialogUtil dialogUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ircamera);
        dialogUtil = new DialogUtil(getSupportFragmentManager());
        // Loads OpenCV here so that OpenCVChecks can use it later, in onActivityResult.
        OpenCVLoader.initDebug();
        try {
            JSONObject request = new JSONObject(getIntent().getStringExtra("cameraRequestJson"));
            sceneTypeId = request.getInt("sceneTypeId");
            // A missing, zero or negative count becomes 1, so -2 gives 1; a missing sceneTypeId or
            // bad JSON jumps to the error dialog and no capture starts.
            captureCount = Math.max(1, request.optInt("captureCount", 1));
        } catch (Exception e) {
            dialogUtil.showErrorDialog(getString(R.string.ircamera_bad_request));
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            takePicture();
        } else {
            // The answer is handled in onRequestPermissionsResult under this same code.
            dialogUtil.showConfirmationDialog(REQUEST_CAMERA_PERMISSION, getString(R.string.ircamera_camera_permission));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // An empty grantResults, as when the request is interrupted, is treated as a refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePicture();
            } else {
                dialogUtil.showErrorDialog(getString(R.string.ircamera_camera_permission));
            }
        }
    }

    private void takePicture() {
        File folder = new File(getExternalFilesDir(null), "ircamera");
        folder.mkdirs();
        // For example, scene 7 with one picture already kept gives IMG_7_2_<millis>.jpg; the time
        // part keeps retakes of the same number apart.
        currentFile = new File(folder, "IMG_" + sceneTypeId + "_" + (images.size() + 1) + "_" + System.currentTimeMillis() + ".jpg");
        // The camera app writes through a FileProvider URI, and the intent grants it write access
        // to that URI.
        Uri output = UriFileUtils.getUriWithFileProvider(this, currentFile);
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(capture, REQUEST_IMAGE_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_IMAGE_CAPTURE) {
            return;
        }
        // A cancelled capture, or a file the camera never wrote, ends the whole activity as
        // cancelled, and pictures already kept are not returned.
        if (resultCode != RESULT_OK || !currentFile.exists()) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        DialogFragment checking = DialogUtil.QualityCheckDialog.newInstance(REQUEST_QUALITY_CHECK_IN_PROGRESS);
        checking.show(getSupportFragmentManager(), DIALOG_TAG);
        OpenCVChecks checks = new OpenCVChecks();
        // The variance computed here decides whether the picture is blurred and is also stored
        // with a kept image.
        double variance = checks.checkImageQuality(currentFile);
        checking.dismissAllowingStateLoss();
        if (checks.isImageBlurred(variance)) {
            // The rejected file is removed, so only kept pictures stay in the folder.
            currentFile.delete();
            final DialogFragment poor = DialogUtil.QualityCheckDialog.newInstance(REQUEST_QUALITY_IS_NOT_GOOD_ENOUGH);
            poor.show(getSupportFragmentManager(), DIALOG_TAG);
            // After the delay the dialog closes and a new capture starts; images has not grown, so
            // the same picture number is used again.
            new Handler().postDelayed(() -> {
                poor.dismissAllowingStateLoss();
                takePicture();
            }, POOR_QUALITY_MESSAGE_MS);
            return;
        }
        ImageData image = new ImageData();
        // Numbers start at 1: the first kept picture is 1, the second is 2.
        image.setImageNumber(images.size() + 1);
        image.setCaptureTime(System.currentTimeMillis());
        image.setFilePath(currentFile.getAbsolutePath());
        ImageData.ImageAttributes attributes = image.new ImageAttributes();
        attributes.setImageVariance(variance);
        attributes.setCameraOrientation(String.valueOf(getResources().getConfiguration().orientation));
        // True only when the system auto-rotate setting equals 1; a missing setting counts as 0
        // and gives "false".
        attributes.setScreenRotationAuto(String.valueOf(Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1));
        image.setImageAttributes(attributes);
        images.add(image);
        // With captureCount 3, the first and second kept pictures each start another capture, and
        // the third builds the result.
        if (images.size() < captureCount) {
            takePicture();
            return;
        }
        Gson gson = new Gson();
        JsonObject response = new JsonObject();
        response.addProperty("success", true);
        response.add("data", gson.toJsonTree(images));
        response.addProperty("sceneTypeId", String.valueOf(sceneTypeId));
        setResult(RESULT_OK, new Intent().putExtra("cameraResponse", gson.toJson(response)));
        finish();
    }
}
