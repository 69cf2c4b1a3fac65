/*
 * Two data-sync states: IDLE and SYNCHRONIZE.
 */
package com.brirolor.blelib.enums;

public enum DataStatus {
    IDLE, SYNCHRONIZE
}
