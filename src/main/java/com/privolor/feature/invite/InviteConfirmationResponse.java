/*
 * Models the server's reply to an invite confirmation; success is decided by error alone.
 */
package com.privolor.feature.invite;

import com.privolor.utils.StringUtils;

/**
 * Answer of the invite activation call.
 */
public class InviteConfirmationResponse {
    public String error;

    /**
     * An empty error counts as success.
     */
    public boolean isSuccessful() {
        return StringUtils.isEmpty(error);
    }
}
