// Stand-in for the TalkingData game analytics SDK: the player's account; each call is logged.
package com.tendcloud.tenddata;

/**
 * Each call only logs its values, and setAccount returns a new object every call.
 */
public class TDGAAccount {
	public enum AccountType { TYPE1, TYPE2, TYPE3, TYPE4, TYPE5, TYPE6, TYPE7 }

	private final String accountId;

	private TDGAAccount(String accountId) {
		this.accountId = accountId;
	}

	public static TDGAAccount setAccount(String accountId) {
		TalkingDataGA.log("setAccount " + accountId);
		return new TDGAAccount(accountId);
	}

	public void setGameServer(String gameServer) {
		TalkingDataGA.log("setGameServer " + accountId + " " + gameServer);
	}

	public void setAccountType(AccountType type) {
		TalkingDataGA.log("setAccountType " + accountId + " " + type);
	}

	public void setLevel(int level) {
		TalkingDataGA.log("setLevel " + accountId + " " + level);
	}
}
