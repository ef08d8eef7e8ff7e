/*
 * Stand-in for the AdMob SDK's RewardItem: the reward a rewarded video gives, a type ("MB" for
 * free megabytes, "code" for a sale code) and an amount.
 */
package com.google.android.gms.ads.reward;

public class RewardItem {

    private final String type;
    private final int amount;

    public RewardItem(String type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public String getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }
}
