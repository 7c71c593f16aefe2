/*
 * Holds a session's user id, tokens, scope and issue time as public fields, with getters and a
 * derived expiry time. Three static type tokens are built as anonymous subclasses, one for the
 * session and two for strings.
 */
package app.session;

import app.reflect.GenericType;

/**
 * Model for an authenticated session.
 */
public final class AuthSession {
    public static final GenericType<AuthSession> sessionType = new GenericType<AuthSession>() {};
    public static final GenericType<String> stringType = new GenericType<String>() {};
    public static final GenericType<String> tokenType = new GenericType<String>() {};

    public String userId;
    public String accessToken;
    public String refreshToken;
    public Long expiresInSeconds;
    public long issuedAtMillis;
    public String scope;

    public String getAccessToken() {
        return accessToken;
    }

    public Long getExpiresAtMillis() {
        if (expiresInSeconds == null) {
            return null;
        }
        // Seconds become milliseconds added to the issue time: issued at 1,000,000 ms with 3600 s
        // gives 4,600,000 ms.
        return issuedAtMillis + expiresInSeconds * 1000L;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getScope() {
        return scope;
    }

    public String getUserId() {
        return userId;
    }
}
