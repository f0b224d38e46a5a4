package com.emvco3ds.sdk.spec;

/**
 * Stand-in for the EMVCo 3-D Secure SDK specification's runtime exception, which no registry
 * serves: an unchecked exception with the two constructors the crypto helpers call.
 */
public class SDKRuntimeException extends RuntimeException {
    public SDKRuntimeException(String message) {
        super(message);
    }

    public SDKRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
