/*
 * Gets location permission for the delegation service and reports the outcome to the web client
 * under the checkAndroidLocationPermission callback name. request answers at once when coarse or
 * fine permission is already held. Otherwise it starts this activity in a new task and passes
 * along a Messenger. The activity shows the system prompt and sends the rechecked permission state
 * back through the Messenger. The Messenger's main-looper handler then relays that state to the
 * client.
 */
package br.com.beldania.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.browser.trusted.TrustedWebActivityCallbackRemote;

public final class ExtremeLocationPermission extends Activity {
    private static final String COMMAND = "checkAndroidLocationPermission";
    private static final String RECEIVER = "permissionReceiver";
    private static final String GRANTED = "locationPermissionResult";

    /**
     * Either coarse or fine permission counts as granted.
     */
    static boolean granted(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    static void request(Context context, TrustedWebActivityCallbackRemote callback) {
        if (granted(context)) {
            reply(callback, true);
            return;
        }
        // A Messenger is parcelable, so it can travel in the intent extra; its handler relays the
        // activity's answer on the main thread.
        Messenger responder = new Messenger(new Handler(Looper.getMainLooper(), message -> {
            reply(callback, message.getData().getBoolean(GRANTED));
            return true;
        }));
        // NEW_TASK is needed because the caller is a service context, not an activity.
        Intent activity = new Intent(context, ExtremeLocationPermission.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(RECEIVER, responder);
        try {
            context.startActivity(activity);
        } catch (SecurityException error) {
            // If the activity cannot be started, the client is told permission is not granted.
            reply(callback, false);
        }
    }

    private static void reply(TrustedWebActivityCallbackRemote callback, boolean granted) {
        Bundle response = new Bundle();
        response.putBoolean(GRANTED, granted);
        ExtremeDelegationService.send(callback, COMMAND, response);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // The saved state is null only on first creation, so a recreated activity does not show
        // the prompt again.
        if (state == null) {
            requestPermissions(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            }, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        Messenger receiver = getIntent().getParcelableExtra(RECEIVER);
        if (receiver != null) {
            Message message = Message.obtain();
            Bundle response = new Bundle();
            // Rechecks with granted instead of reading results, so granting only coarse still
            // reports true, and a cancelled prompt reports the prior state.
            response.putBoolean(GRANTED, granted(this));
            message.setData(response);
            try {
                receiver.send(message);
            } catch (RemoteException ignored) { }
        }
        // Finishes in every case, even when no receiver was passed.
        finish();
    }
}
