package at.welrefen.lindeonline.util;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import at.welrefen.lindeonline.XaverApplication;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

public class LicenseChecker {
    private static final String TAG = at.welrefen.lindeonline.util.LicenseChecker.class.getSimpleName();

    // Generate your own 20 random bytes, and put them here.
    private static final byte[] salt = new byte[20];

    public com.google.android.vending.licensing.LicenseChecker checker;
    public LicenseCheckerCallback callback;
    private String deviceId;
    public Activity activity;
    
    public LicenseChecker(Activity activity) {
        this.activity = activity;
        this.callback = new PolicyCallback();
        this.deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);

        var base64PublicKey = XaverApplication.getConfig().license.publicKey;
    
        this.checker = new com.google.android.vending.licensing.LicenseChecker(
            activity,
            new ServerManagedPolicy(
                activity,
                new AESObfuscator(
                    salt,
                    activity.getPackageName(),
                    this.deviceId
                )
            ),
            base64PublicKey
        );
    }

    /*package*/ static String errorName(int errorCode) {
        // Maps the library's application error codes 1 to 6 to names for the log and the dialog
        // bundle. Any other code, such as 7, gives UNKNOWN(=7).
        return (
            errorCode == 1 ? "ERROR_INVALID_PACKAGE_NAME"
            : errorCode == 2 ? "ERROR_NON_MATCHING_UID"
            : errorCode == 3 ? "ERROR_NOT_MARKET_MANAGED"
            : errorCode == 4 ? "ERROR_CHECK_IN_PROGRESS"
            : errorCode == 5 ? "ERROR_INVALID_PUBLIC_KEY"
            : errorCode == 6 ? "ERROR_MISSING_PERMISSION"
            : "UNKNOWN(=" + errorCode + ")"
        );
    }

    public void handleResult(int result) {
        Log.d(TAG, "Lizenzprüfung erfolgt" +
            ", result=" + (
                result == 256 ? "Policy.LICENSED"
                : result == 561 ? "Policy.NOT_LICENSED"
                : result == 291 ? "Policy.RETRY"
                : "UNKNOWN(=" + result + ")"
            )
        );

        // Dismisses dialog 100 for every result; Activity.dismissDialog throws if that dialog was
        // never shown through showDialog. After that, a licensed or unknown result shows no
        // further dialog.
        activity.dismissDialog(100);

        if (result == 561) {
            activity.showDialog(102);
            
        } else if (result == 291) {
           activity.showDialog(104);
        }
    }

    /**
     * allow and dontAllow both go to handleResult. applicationError reports an application error.
     */
    private final class PolicyCallback implements LicenseCheckerCallback {
        @Override
        public void allow(int result) {
            handleResult(result);
        }
    
        @Override
        public void dontAllow(int result) {
            handleResult(result);
        }
    
        @Override
        public void applicationError(int errorCode) {
            Log.d(TAG, "Lizenz konnte nicht uberprüft werden, da ein Fehler aufgetreten ist" +
                ", errorCode=" + errorName(errorCode));
            
            var bundle = new Bundle();
            // The error name reaches the activity's onCreateDialog and onPrepareDialog under the
            // key applicationError.
            bundle.putString("applicationError", errorName(errorCode));
            activity.showDialog(103, bundle);
        }
    }
}
