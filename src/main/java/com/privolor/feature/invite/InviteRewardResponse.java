/*
 * Holds the install counts returned by the invite service; a non-empty error marks the response
 * unsuccessful.
 */
package com.privolor.feature.invite;

import com.privolor.utils.StringUtils;

public class InviteRewardResponse {
    public int redeemed;
    public int total;
    public String error;

    public boolean isSuccessful() {
        return StringUtils.isEmpty(error);
    }
}
