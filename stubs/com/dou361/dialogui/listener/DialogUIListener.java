/*
 * Replacement for the DialogUI library (com.dou361.dialogui), which no registry here serves: the
 * outcome of a dialog. onCancle (the library's spelling) is called when the dialog is dismissed
 * without a button.
 */
package com.dou361.dialogui.listener;

public abstract class DialogUIListener {

    public abstract void onPositive();

    public abstract void onNegative();

    public void onCancle() {
    }
}
