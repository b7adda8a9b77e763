/*
 * Carries the auth_token string from an authentication response.
 */
package com.jalrivan.model;

public class AuthResponse {

    public String auth_token;
}
