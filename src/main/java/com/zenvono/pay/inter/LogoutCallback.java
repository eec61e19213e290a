/*
 * Lets the game learn of a logout; onLogout carries no details.
 */
package com.zenvono.pay.inter;

/**
 * 登出回调
 */
public interface LogoutCallback {
	void onLogout();
}
