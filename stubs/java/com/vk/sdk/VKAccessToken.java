// Stand-in for the VK SDK's VKAccessToken: the token and account id of a stand-in VK sign-in.
package com.vk.sdk;

public class VKAccessToken {

    public String accessToken;
    public String userId;

    public VKAccessToken(String accessToken, String userId) {
        this.accessToken = accessToken;
        this.userId = userId;
    }
}
