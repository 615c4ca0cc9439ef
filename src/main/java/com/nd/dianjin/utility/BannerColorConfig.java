/*
 * Holds the five colours a banner is drawn with as ARGB ints, with defaults that any setter can
 * replace.
 */
package com.nd.dianjin.utility;

/** The colours of OfferBanner (ARGB). */
public class BannerColorConfig {
	/**
	 * Each default has ff in its top byte, so all are fully opaque; a value with a lower top byte
	 * lets what is behind show through.
	 */
	private int backgroundColor = 0xff1673b1;
	private int nameColor = 0xffffffff;
	private int detailColor = 0xffffffff;
	private int rewardColor = 0xffffff66;
	private int overlayColor = 0xff000000;

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public int getNameColor() {
		return nameColor;
	}

	public void setNameColor(int nameColor) {
		this.nameColor = nameColor;
	}

	public int getDetailColor() {
		return detailColor;
	}

	public void setDetailColor(int detailColor) {
		this.detailColor = detailColor;
	}

	public int getRewardColor() {
		return rewardColor;
	}

	public void setRewardColor(int rewardColor) {
		this.rewardColor = rewardColor;
	}

	public int getOverlayColor() {
		return overlayColor;
	}

	public void setOverlayColor(int overlayColor) {
		this.overlayColor = overlayColor;
	}
}
