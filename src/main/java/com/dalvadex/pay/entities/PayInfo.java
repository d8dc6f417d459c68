/*
 * Holds the order fields a game fills in before opening the cashier page, and PayParamEncoder
 * reads every getter in a fixed order to build that page's query string. It is a plain mutable
 * bean with no checks, so rules such as a positive app id or a price in fen are conventions the
 * setters do not enforce.
 */
package com.dalvadex.pay.entities;

/**
 * 支付信息：游戏填写的订单数据，打开收银台时作为地址参数发送（见 PayParamEncoder）。
 * 主/次渠道号由 SDK 从 meta-data 填写（dh_mainchannel / dh_secochannel）。
 */
public class PayInfo {

	// 应用ID，必须大于0
	private int appId;
	// 主渠道号（SDK填写）
	private int mainChannel;
	// 次渠道号（SDK填写）
	private int secoChannel;
	// 登录返回的账号ID
	private String accountId;
	// 登录返回的token
	private String token;
	// 区服ID
	private String serverId;
	// 角色ID
	private String roleId;
	// 角色名
	private String roleName;
	// 商品ID
	private String productId;
	// 商品名称
	private String productName;
	// 价格（分）
	private int price;
	// 游戏方订单号
	private String cpOrderId;
	// 透传参数
	private String memo;

	public int getAppId() {
		return appId;
	}
	/**
	 * Stores any value, including 0 or a negative id; nothing here applies the positive-id rule.
	 */
	public void setAppId(int appId) {
		this.appId = appId;
	}

	public int getMainChannel() {
		return mainChannel;
	}
	public void setMainChannel(int mainChannel) {
		this.mainChannel = mainChannel;
	}

	public int getSecoChannel() {
		return secoChannel;
	}
	public void setSecoChannel(int secoChannel) {
		this.secoChannel = secoChannel;
	}

	public String getAccountId() {
		return accountId;
	}
	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}

	public String getServerId() {
		return serverId;
	}
	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getRoleId() {
		return roleId;
	}
	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public String getRoleName() {
		return roleName;
	}
	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public String getProductId() {
		return productId;
	}
	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getProductName() {
		return productName;
	}
	public void setProductName(String productName) {
		this.productName = productName;
	}

	public int getPrice() {
		return price;
	}
	/**
	 * Taken as is; the encoder writes it with String.valueOf, so 600 becomes price=600 and a
	 * negative price is sent with its minus sign.
	 */
	public void setPrice(int price) {
		this.price = price;
	}

	public String getCpOrderId() {
		return cpOrderId;
	}
	public void setCpOrderId(String cpOrderId) {
		this.cpOrderId = cpOrderId;
	}

	public String getMemo() {
		return memo;
	}
	/**
	 * Any text is accepted here; the encoder URL-encodes it before it reaches the query string.
	 */
	public void setMemo(String memo) {
		this.memo = memo;
	}
}
