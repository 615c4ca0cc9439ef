/*
 * A plain holder of one offer's fields, filled by RequestAppListGateway.toAppInfo from the
 * server's JSON. Fields the JSON lacks stay null for strings and 0 for numbers.
 */
package com.nd.dianjin.utility;

/** One offer: an app to install for a reward. */
public class AppInfo {
	private int id;
	private String name;
	private String desc;
	private String packageName;
	private String downloadUrl;
	private String iconUrl;
	/** APK size in bytes. */
	private long size;
	/**
	 * Kept as the string the server sends, with no parsing.
	 */
	private String version;
	/**
	 * The reward paid for installing, from the JSON's money key, 0 when absent.
	 */
	private float money;
	/**
	 * money_unit and money_name come from separate JSON keys and either may be null.
	 */
	private String moneyUnit;
	private String moneyName;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public float getMoney() {
		return money;
	}

	public void setMoney(float money) {
		this.money = money;
	}

	public String getMoneyUnit() {
		return moneyUnit;
	}

	public void setMoneyUnit(String moneyUnit) {
		this.moneyUnit = moneyUnit;
	}

	public String getMoneyName() {
		return moneyName;
	}

	public void setMoneyName(String moneyName) {
		this.moneyName = moneyName;
	}
}
