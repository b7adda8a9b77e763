// Stand-in for the VK SDK's VKError: an error code and message from a (stand-in) VK call.
package com.vk.sdk.api;

public class VKError {

    public int errorCode;
    public String errorMessage;

    public VKError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "VKError " + errorCode + ": " + errorMessage;
    }
}
