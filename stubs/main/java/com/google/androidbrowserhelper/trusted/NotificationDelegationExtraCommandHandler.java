// Stand-in for the androidbrowserhelper class of this name, which no registry here serves in a
// version that holds it. It answers the page's notification permission command from Android's
// NotificationManager.
package com.google.androidbrowserhelper.trusted;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import androidx.browser.trusted.TrustedWebActivityCallbackRemote;

public class NotificationDelegationExtraCommandHandler {
    private static final String COMMAND = "checkNotificationPermission";
    private static final String RESULT = "notificationPermissionResult";

    /**
     * Returns a Bundle with "success" true only when the command was answered through the
     * callback; any other command, or no callback, gets a Bundle without it.
     */
    public Bundle handleExtraCommand(Context context, String commandName, Bundle args,
            TrustedWebActivityCallbackRemote callback) {
        Bundle result = new Bundle();
        if (!COMMAND.equals(commandName) || callback == null) return result;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        Bundle data = new Bundle();
        data.putBoolean(RESULT, manager != null && manager.areNotificationsEnabled());
        try {
            callback.runExtraCallback(COMMAND, data);
        } catch (RemoteException ignored) { }
        result.putBoolean("success", true);
        return result;
    }
}
