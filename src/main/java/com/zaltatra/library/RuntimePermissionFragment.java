/*
 * Runs one runtime-permission request on behalf of MainFacade, which stores the request key and
 * permission names on this fragment and then adds it to the activity. When added, the fragment
 * resumes and asks the system for the permissions. The result is sent to Unity under the stored
 * key, and the fragment then removes itself. The same instance is reused for each request, so
 * setGrantPermissions must run before it is added.
 */
package com.zaltatra.library;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.util.Log;

import com.zaltatra.library.model.Response;

public class RuntimePermissionFragment extends Fragment {
    private String[] permissions;
    private String requestKey;

    /**
     * Used to recognise this fragment's own request in onRequestPermissionsResult; other codes go
     * to the superclass.
     */
    public static int REQUEST_PERMISSION_CODE = 100;

    public void setGrantPermissions(String requestKey, String[] permissions) {
        this.requestKey = requestKey;
        this.permissions = permissions;
    }

    /**
     * Clearing permissions means that if this instance resumes again before the removal takes
     * effect, onResume removes it instead of asking a second time.
     */
    private void finishTransaction() {
        this.permissions = null;
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.remove(this);
        transaction.commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.d(getClass().getSimpleName(), "onRequestPermissionsResult : " + requestCode);

        if (requestCode == REQUEST_PERMISSION_CODE) {
            // Only the first result decides the reply. An empty result array, which the system
            // gives when the request is interrupted, is answered with USER_CANCELD.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                MainFacade.unityMessage(requestKey, Response.create(Constants.ResponseCode.SUCCESS));
            } else {
                MainFacade.unityMessage(requestKey, Response.create(Constants.ResponseCode.USER_CANCELD));
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        finishTransaction();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(getClass().getSimpleName(), "onResume");
        // With nothing to ask, the fragment removes itself without sending any reply.
        if (permissions != null && permissions.length > 0) {
            requestPermissions(permissions, REQUEST_PERMISSION_CODE);
        } else {
            finishTransaction();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(getClass().getSimpleName(), "onPause");
    }
}
