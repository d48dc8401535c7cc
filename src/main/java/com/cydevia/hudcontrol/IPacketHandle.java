package com.cydevia.hudcontrol;

import android.content.Context;

/**
 * Callback for packets received from the HUD, with T as the packet type handled.
 */
public interface IPacketHandle<T> {
	/**
	 * HUD 로 부터 데이터가 수신되었을 때 호출된다.
	 * @param packet 수신 된 데이터가 새로 담겨진 패킷
	 * @param context 수신 이벤트가 발생한 컨텍스트
	 */
	void onPacketReceived(T packet, Context context);
}
