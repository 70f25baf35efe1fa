/*
 * Supplies the AuthService implementation, which is always a new FirebaseAuthService.
 */
package com.prilavan.globals;

import com.prilavan.auth.AuthService;
import com.prilavan.auth.FirebaseAuthService;

public class AuthServiceFactory {

    public static AuthService create() {
        return new FirebaseAuthService();
    }
}
