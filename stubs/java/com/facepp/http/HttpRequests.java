// Stand-in for the Face++ face-detection SDK (com.facepp), a web service that cannot be reached here.
// Detection answers that no face was found: the v2 reply shape with an empty "face" list, so the
// caller falls back to manual fitting.
package com.facepp.http;

import com.facepp.error.FaceppParseException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collections;

public class HttpRequests {
	public HttpRequests(String apiKey, String apiSecret) {}

	public JSONObject detectionDetect(PostParameters params) throws FaceppParseException {
		return new JSONObject(Collections.singletonMap("face", new JSONArray()));
	}
}
