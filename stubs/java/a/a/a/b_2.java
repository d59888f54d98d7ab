// Stand-in for the runtime-permission helper under its decompiled name (the library's only served
// release is built on androidx, which support-library fragments can't use). It asks for
// permissions after showing the rationale, and runs the host's methods annotated with the request
// code once they are granted.
package a.a.a;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

import java.lang.reflect.Method;

public final class b_2 {

    /** The host's permission callbacks. */
    public interface a_2 extends ActivityCompat.OnRequestPermissionsResultCallback {
    }

    private b_2() {
    }

    /**
     * Shows the rationale; OK requests the permissions under the request code of the host's
     * annotated method.
     */
    public static void a(final Object host, String rationale, final String... perms) {
        final Fragment fragment = a(host);
        new AlertDialog.Builder(fragment.getActivity()).setMessage(rationale).setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fragment.requestPermissions(perms, annotatedMethod(host, null).getAnnotation(a.a.a.a_2.class).a());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** The host, which must be a support-library fragment. */
    public static Fragment a(Object host) {
        if (!(host instanceof Fragment)) {
            throw new IllegalArgumentException("Not a fragment: " + host);
        }
        return (Fragment) host;
    }

    /** Runs the host's method annotated with this request code. */
    public static void a(Object host, int requestCode) {
        Method method = annotatedMethod(a(host), requestCode);
        if (method != null) {
            try {
                method.setAccessible(true);
                method.invoke(host);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static Method annotatedMethod(Object host, Integer requestCode) {
        for (Method method : host.getClass().getDeclaredMethods()) {
            a.a.a.a_2 annotation = method.getAnnotation(a.a.a.a_2.class);
            if (annotation != null && (requestCode == null || annotation.a() == requestCode)) {
                return method;
            }
        }
        return null;
    }
}
