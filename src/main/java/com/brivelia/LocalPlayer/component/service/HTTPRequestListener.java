/*
 * Callback interface for handing a received HTTP request to a handler.
 */
package com.brivelia.LocalPlayer.component.service;

import org.cybergarage.http.HTTPRequest;

public interface HTTPRequestListener {
	public void httpRequestRecieved(HTTPRequest httpReq);
}
