package com.meltatia;

/**
 * A device call that failed, with the SDK's error code (for example -2: not supported).
 */
public class DeviceException extends Exception {
    private final int code;

    public DeviceException(int code) {
        super("device error " + code);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
