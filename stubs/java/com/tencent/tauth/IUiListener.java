// Stand-in for the QQ Open SDK callback (com.tencent.tauth.IUiListener); see Tencent for how the
// stand-in answers.
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}
