/* Stand-in for Play Billing: no Play Store here. */
package com.android.billingclient.api;

public class AccountIdentifiers {
    private final String accountId, profileId;

    AccountIdentifiers(String accountId, String profileId) { this.accountId = accountId; this.profileId = profileId; }
    public String getObfuscatedAccountId() { return accountId; }
    public String getObfuscatedProfileId() { return profileId; }
}
