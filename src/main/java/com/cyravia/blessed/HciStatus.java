package com.cyravia.blessed;

/** Why a link came up or went down; unlisted codes read ERROR. */
public enum HciStatus {
    SUCCESS(0), CONNECTION_TIMEOUT(8), REMOTE_USER_TERMINATED_CONNECTION(19), CONNECTION_TERMINATED_BY_LOCAL_HOST(22), ERROR(133);

    final int v;

    HciStatus(int v) { this.v = v; }

    static HciStatus of(int s) {
        for (HciStatus h : values()) if (h.v == s) return h;
        return ERROR;
    }
}
