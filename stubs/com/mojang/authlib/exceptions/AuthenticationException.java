// Stand-in for authlib's authentication failure (stubs/): only what MelneTra uses.
package com.mojang.authlib.exceptions;

public class AuthenticationException extends Exception {
    public AuthenticationException(String message) {
        super(message);
    }
}
