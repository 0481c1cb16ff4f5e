/*
 * Replacement for the DialogUI library (com.dou361.dialogui), which no registry here serves: the
 * button texts of its dialogs, set by the app at start.
 */
package com.dou361.dialogui.config;

public class DialogConfig {
    public static String dialogui_btnTxt1 = "OK";
    public static String dialogui_btnTxt2 = "Cancel";
    public static String dialogui_bottomTxt = "Cancel";
}
