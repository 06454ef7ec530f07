/*
 * Maps numeric HTTP-style response codes to constants that pair the code with a reason text; 0
 * stands for no internet connection.
 */
package org.aldevan.taro.model;

import java.io.Serializable;

public enum StatusCode implements Serializable {
	STATUS_CODE_200(200, "OK"),
	STATUS_CODE_204(204, ""),
	STATUS_CODE_400(400, "Bad Request"),
	STATUS_CODE_401(401, "Unauthorized"),
	STATUS_CODE_403(403, "Forbidden"),
	STATUS_CODE_404(404, "Not Found"),
	STATUS_CODE_000(0, "No internet connection"),
	STATUS_CODE_500(500, "Server Error"),
	STATUS_CODE_503(503, "Service Unavailable"),
	STATUS_CODE_495(495, "SSL certificate error"),
	STATUS_CODE_509(509, "Bandwidth Limit Exceeded");

	private int code;
	private String response;

	StatusCode(int code, String response) {
		this.code = code;
		this.response = response;
	}

	public int getCode() {
		return code;
	}

	public String getResponse() {
		return response;
	}

	public static StatusCode getResponseStatus(int responseCode) {
		// Any code not listed in the switch yields null, so callers must handle a null result.
		StatusCode result = null;
		switch (responseCode) {
			case 200:
				result = STATUS_CODE_200;
				break;
			case 204:
				result = STATUS_CODE_204;
				break;
			case 400:
				result = STATUS_CODE_400;
				break;
			case 401:
				result = STATUS_CODE_401;
				break;
			case 403:
				result = STATUS_CODE_403;
				break;
			case 404:
				result = STATUS_CODE_404;
				break;
			case 500:
				result = STATUS_CODE_500;
				break;
			case 503:
				result = STATUS_CODE_503;
				break;
			case 509:
				result = STATUS_CODE_509;
				break;
		}

		return result;
	}
}
