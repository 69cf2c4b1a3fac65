/*
 * A single callback, with no arguments, signals a find-phone request.
 */
package com.brirolor.blelib.listener;

public interface OnFindPhoneListener {
    void onFindPhone();
}
