// Stand-in for Android's signing check, for Robolectric, which does not implement
// PackageManager.hasSigningCertificate: it answers from the installed package's signatures so
// that androidx's check of the calling browser runs as it would on a device.
package stubs;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowSigningPackageManager extends ShadowApplicationPackageManager {
    @Implementation
    protected boolean hasSigningCertificate(String packageName, byte[] certificate, int type)
            throws NoSuchAlgorithmException {
        PackageInfo info;
        try {
            info = RuntimeEnvironment.getApplication().getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException missing) {
            return false;
        }
        // Only the current signatures from GET_SIGNATURES are searched, so unlike Android, which
        // also accepts certificates from the package's signing history, a rotated-out certificate
        // gives false here.
        for (Signature signature : info.signatures) {
            byte[] raw = signature.toByteArray();
            byte[] candidate = type == PackageManager.CERT_INPUT_SHA256
                    ? MessageDigest.getInstance("SHA-256").digest(raw) : raw;
            if (Arrays.equals(candidate, certificate)) return true;
        }
        return false;
    }
}
