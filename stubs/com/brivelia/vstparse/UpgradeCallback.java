/*
 * Stand-in for the result callback of the maker's URL-parse library (see VSTParse).
 */
package com.brivelia.vstparse;

public interface UpgradeCallback {
	void sucess();

	void failed(int reason, String error);
}
