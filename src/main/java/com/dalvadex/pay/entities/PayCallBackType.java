package com.dalvadex.pay.entities;

/**
 * 支付结束回调类型
 */
public enum PayCallBackType {

	/**
	 * Code that switches on this enum must handle all four constants, including PayCallBackGame
	 * and PayGiveUpOrder.
	 */
	PaySuccess, // 成功
	PayFailure, // 失败
	
	PayCallBackGame, // 回调给游戏处理 

	PayGiveUpOrder, // 弃单...
}
