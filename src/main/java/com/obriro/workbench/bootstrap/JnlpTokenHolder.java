/*
 * Process-wide holder for the token and user id sent with bundle downloads. Each value is per
 * thread, so a thread that never set it reads null.
 */
package com.obriro.workbench.bootstrap;

import aQute.bnd.annotation.ProviderType;

/**
 * Holds the authentication token and user id used for retrieving bundles.
 */
@ProviderType
public class JnlpTokenHolder {
    private static final JnlpTokenHolder INSTANCE = new JnlpTokenHolder();
    private ThreadLocal<String> jnlpToken = new ThreadLocal<>();
    private ThreadLocal<String> userId = new ThreadLocal<>();

    public static JnlpTokenHolder getInstance() {
        return INSTANCE;
    }

    public String getJnlpToken() {
        return jnlpToken.get();
    }

    public void setJnlpToken(String jnlpToken) {
        this.jnlpToken.set(jnlpToken);
    }

    public String getUserId() {
        return userId.get();
    }

    public void setUserId(String userId) {
        this.userId.set(userId);
    }


}
