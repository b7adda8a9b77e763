/*
 * Runtime-retained Retrofit method annotation that declares an HTTP DELETE request allowed to
 * carry a body; value gives the request path.
 */
package com.jalrivan.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import retrofit.http.RestMethod;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@RestMethod(value = "DELETE", hasBody = true)
public @interface DELETE_AB {
    String value();
}
