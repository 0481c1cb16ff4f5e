/*
 * Replacement for the DialogUI library (com.dou361.dialogui), which no registry here serves: a
 * dialog that is built and waits to be shown.
 */
package com.dou361.dialogui.bean;

import android.app.Dialog;

public class BuildBean {
    public final Dialog dialog;

    public BuildBean(Dialog dialog) {
        this.dialog = dialog;
    }

    public void show() {
        dialog.show();
    }
}
