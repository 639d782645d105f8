// Stand-in for the Face++ face-detection SDK (com.facepp), a web service that cannot be reached here.
// Declared by HttpRequests; never thrown here.
package com.facepp.error;

public class FaceppParseException extends Exception {
	public FaceppParseException(String message) {
		super(message);
	}
}
