/*
 * Replacement for the XXPermissions library (com.hjq.permissions), which no registry here serves:
 * the answer to a permission request.
 */
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {

    /** all is true when every requested permission is held. */
    void onGranted(List<String> permissions, boolean all);

    /** never is true when a denied permission will not be asked again. */
    void onDenied(List<String> permissions, boolean never);
}
