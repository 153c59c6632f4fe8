// Stand-in for authlib's user API service (stubs/): only what MelneTra uses.
package com.mojang.authlib.minecraft;

import com.mojang.authlib.exceptions.AuthenticationException;

public interface UserApiService {
    UserProperties fetchProperties() throws AuthenticationException;

    UserProperties OFFLINE_PROPERTIES = new UserProperties();

    UserApiService OFFLINE = () -> OFFLINE_PROPERTIES;

    record UserProperties() {
    }
}
