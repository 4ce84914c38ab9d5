/*
 * Holds the redeem API reply as three raw strings and interprets them.
 */
package com.privolor.livewallpaper.redeem;

import com.privolor.utils.StringUtils;

public class RedeemRequestResult {

    public String valid;
    public String type;
    public String value;

    private static final String GEMS_REWARD_TYPE = "gems";

    public boolean isGemsReward() {
        return GEMS_REWARD_TYPE.equals(this.type);
    }

    /**
     * Needs a non-empty value; "1" and "0" decide directly, and other text goes to
     * Boolean.parseBoolean, so "TRUE" counts as valid and "yes" or null do not.
     */
    public boolean isValid() {
        if (StringUtils.isEmpty(value)) {
            return false;
        }

        if ("1".equals(valid)) {
            return true;
        } else if ("0".equals(valid)) {
            return false;
        }

        return Boolean.parseBoolean(valid);
    }
}
