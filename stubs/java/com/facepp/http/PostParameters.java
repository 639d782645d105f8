// Stand-in for the Face++ face-detection SDK (com.facepp), a web service that cannot be reached here.
// The request parameters are not kept, as HttpRequests sends nothing.
package com.facepp.http;

public class PostParameters {
	public PostParameters setImg(byte[] img) {
		return this;
	}

	public PostParameters setMode(String mode) {
		return this;
	}
}
