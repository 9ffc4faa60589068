// Stand-in for the TalkingData game analytics SDK: each call is logged.
package com.tendcloud.tenddata;

public class TDGAVirtualCurrency {
	public static void onReward(double amount, String reason) {
		TalkingDataGA.log("onReward " + amount + " " + reason);
	}
}
