// Stand-in for the VK SDK's VKCaptchaDialog: the stand-in VK sign-in never asks for a captcha, so
// this only shows the error in a plain dialog over the current activity.
package com.vk.sdk.dialogs;

import android.app.Activity;
import android.app.AlertDialog;

import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;

public class VKCaptchaDialog {

    private final VKError error;

    public VKCaptchaDialog(VKError error) {
        this.error = error;
    }

    public void show() {
        Activity activity = VKUIHelper.getTopActivity();
        if (activity == null) return;
        new AlertDialog.Builder(activity).setMessage(String.valueOf(error)).setPositiveButton(android.R.string.ok, null).show();
    }
}
