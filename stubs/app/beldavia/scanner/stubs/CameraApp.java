/*
 * Stand-in for the camera app, another program on a device, which Robolectric does not run. It
 * answers MediaStore.ACTION_IMAGE_CAPTURE as a camera app does: it writes the JPEG its caller
 * hands it through the request's EXTRA_OUTPUT URI and returns RESULT_OK, or it cancels.
 */
package app.beldavia.scanner.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.io.OutputStream;

public final class CameraApp {
    public static final String PACKAGE = "camera.standin";

    private CameraApp() {}

    /**
     * Makes this camera app the package manager's answer to ACTION_IMAGE_CAPTURE.
     */
    public static void install(Context context) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = PACKAGE;
        info.activityInfo.name = PACKAGE + ".CaptureActivity";
        shadowOf(context.getPackageManager())
            .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), info);
    }

    /**
     * Writes jpeg through the waiting request's output URI and hands RESULT_OK to the activity.
     */
    public static void takePicture(Activity activity, byte[] jpeg) throws IOException {
        Intent request = nextRequest(activity);
        Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        try (OutputStream stream = activity.getContentResolver().openOutputStream(output)) {
            stream.write(jpeg);
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent());
    }

    public static void cancel(Activity activity) {
        shadowOf(activity).receiveResult(nextRequest(activity), Activity.RESULT_CANCELED, null);
    }

    private static Intent nextRequest(Activity activity) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started == null || !MediaStore.ACTION_IMAGE_CAPTURE.equals(started.intent.getAction())) {
            throw new IllegalStateException("No capture request is waiting for the camera app.");
        }
        return started.intent;
    }
}
