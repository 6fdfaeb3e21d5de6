/*
 * Holds per-account counters as a serializable bean. The setters and getters only store and return
 * values and check nothing, so negative or mismatched counts are kept as given.
 */
package com.galtelio.edu.zxapp.model;

import java.io.Serializable;

public class CorrectionAnalysis implements Serializable {

	/**
	 * Fixed id keeps serialized instances readable as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = -2611834400975710897L;

	private String accountId;
	/**
	 * 已兑换次数
	 */
	private int cashedCount;
	private int giftedCount;
	private int totalPaidCount;

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getAccountId() {
		return this.accountId;
	}

	public void setCashedCount(int cashedCount) {
		this.cashedCount = cashedCount;
	}

	public int getCashedCount() {
		return this.cashedCount;
	}

	public void setGiftedCount(int giftedCount) {
		this.giftedCount = giftedCount;
	}

	public int getGiftedCount() {
		return this.giftedCount;
	}

	public void setTotalPaidCount(int totalPaidCount) {
		this.totalPaidCount = totalPaidCount;
	}

	public int getTotalPaidCount() {
		return this.totalPaidCount;
	}

}
