// Stand-in for EasyPermissions (pub.devrel:easypermissions; the served release needs AndroidX): the members
// MainActivity and DictionaryLookup call, under the library's names, asking through the platform's request.
package pub.devrel.easypermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EasyPermissions {

    public interface PermissionCallbacks {
        void onPermissionsDenied(int requestCode, List<String> perms);

        void onPermissionsGranted(int requestCode, List<String> perms);
    }

    public interface RationaleCallbacks {
        void onRationaleAccepted(int requestCode);

        void onRationaleDenied(int requestCode);
    }

    public static boolean hasPermissions(Context context, String... perms) {
        for (String perm : perms) {
            // Checks on every API level, whereas the library returns true without checking below
            // API 23.
            if (context.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks for the permissions; when the platform says a rationale is due, a dialog shows it first
     * and only its positive button goes on to ask.
     */
    public static void requestPermissions(final Activity activity, String rationale, final int requestCode, final String... perms) {
        boolean showRationale = false;
        for (String perm : perms) {
            showRationale |= activity.shouldShowRequestPermissionRationale(perm);
        }
        if (!showRationale) {
            activity.requestPermissions(perms, requestCode);
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(rationale)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (activity instanceof RationaleCallbacks) {
                        ((RationaleCallbacks) activity).onRationaleAccepted(requestCode);
                    }
                    activity.requestPermissions(perms, requestCode);
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    if (activity instanceof RationaleCallbacks) {
                        ((RationaleCallbacks) activity).onRationaleDenied(requestCode);
                    }
                    if (activity instanceof PermissionCallbacks) {
                        ((PermissionCallbacks) activity).onPermissionsDenied(requestCode, Arrays.asList(perms));
                    }
                })
                .show();
    }

    /**
     * Hands a request's result to each receiver's callbacks; when everything was granted, also runs
     * the receiver's method annotated with this request code.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, Object... receivers) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            (grantResults[i] == PackageManager.PERMISSION_GRANTED ? granted : denied).add(permissions[i]);
        }
        for (Object receiver : receivers) {
            if (receiver instanceof PermissionCallbacks) {
                if (!granted.isEmpty()) {
                    ((PermissionCallbacks) receiver).onPermissionsGranted(requestCode, granted);
                }
                if (!denied.isEmpty()) {
                    ((PermissionCallbacks) receiver).onPermissionsDenied(requestCode, denied);
                }
            }
            if (!granted.isEmpty() && denied.isEmpty()) {
                // Only methods declared by the receiver's own class are searched, whereas the
                // library also searches its superclasses.
                for (Method method : receiver.getClass().getDeclaredMethods()) {
                    AfterPermissionGranted annotation = method.getAnnotation(AfterPermissionGranted.class);
                    if (annotation != null && annotation.value() == requestCode) {
                        try {
                            method.setAccessible(true);
                            method.invoke(receiver);
                        } catch (ReflectiveOperationException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            }
        }
    }

    /** True when one of the permissions is denied and the platform no longer shows a rationale. */
    public static boolean somePermissionPermanentlyDenied(Activity activity, List<String> perms) {
        for (String perm : perms) {
            if (!hasPermissions(activity, perm) && !activity.shouldShowRequestPermissionRationale(perm)) {
                return true;
            }
        }
        return false;
    }
}
