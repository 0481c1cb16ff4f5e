/*
 * Replacement for the DialogUI library (com.dou361.dialogui), which no registry here serves,
 * written from this app's calls: an alert with the two button texts of DialogConfig.
 */
package com.dou361.dialogui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.dou361.dialogui.bean.BuildBean;
import com.dou361.dialogui.config.DialogConfig;
import com.dou361.dialogui.listener.DialogUIListener;

public class DialogUIUtils {

    public static BuildBean showMdAlert(Context context, CharSequence title, CharSequence msg,
                                        final DialogUIListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(DialogConfig.dialogui_btnTxt1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        listener.onPositive();
                    }
                })
                .setNegativeButton(DialogConfig.dialogui_btnTxt2, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        listener.onNegative();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        listener.onCancle();
                    }
                })
                .create();
        return new BuildBean(dialog);
    }
}
