/*
 * Names the two social network types, VK and Facebook.
 */
package com.jalrivan.model;

public enum SocialType {
    VK, FACEBOOK
}
