/*
 * Abstract base screen that lets the user pick one image, loads it off the main thread and puts it
 * into the face-shape editor. Tapping the title's right icon opens the image picker, and
 * onActivityResult takes the chosen path. It then shows a wait dialog and starts
 * loadSelectFaceBitmapFile. On success the bitmap goes into faceEditFrag with face detection, and
 * the title's right text becomes a next-step button that calls the subclass's
 * doneSelectHeadContent. Subclasses must set titleFrag and faceEditFrag before any click or picker
 * result arrives.
 */
package com.milelin.agao;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;

import com.milelin.agao.fragments.FaceShapeEditFrag;
import com.milelin.agao.fragments.TitleFrag;
import com.milelin.agao.imageselector.ImageSelectorActivity;
import com.milelin.base.BaseActivity;
import com.milelin.base.WaitingTask;
import com.milelin.base.WsUtil;

public abstract class AbsFaceActivity extends BaseActivity implements
		View.OnClickListener {
	public boolean selectedImage = false;
	protected Point loadBitmapSize;
	protected String selectedFile;
	protected boolean isFromHeadManager = false;

	protected TitleFrag titleFrag;
	protected FaceShapeEditFrag faceEditFrag;

	protected Bitmap loadBitmapFromFile(String file) {
		return WsUtil.loadFromFile(this, file);
	}

	/**
	 * Asks the picker for at most one image; the result returns to onActivityResult under
	 * Request_SelectImage.
	 */
	public void selectImage(int type) {
		Intent intent = new Intent(this, ImageSelectorActivity.class);
		intent.putExtra("max_select_count", 1);
		startActivityForResult(intent, Request_SelectImage);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.title_right_iv:
			selectImage(1);
			break;
		case R.id.title_right_tv:
			doneSelectHeadContent();
			break;
		default:
			break;
		}
	}

	protected abstract void doneSelectHeadContent();

	/**
	 * Marks an image as chosen and routes the title's right text through onClick, which calls
	 * doneSelectHeadContent.
	 */
	protected void showNextStepView() {
		selectedImage = true;
		titleFrag.setRightText("下一步");
		titleFrag.titleRightTextView.setOnClickListener(this);
	}

	public void loadSelectFaceBitmapFile(final String selectfile,
			final boolean retry) {
		new WaitingTask<Bitmap>(this) {

			@Override
			protected Bitmap doInBackground(Integer... params) {
				return loadBitmapFromFile(selectfile);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				super.onPostExecute(bitmap);
				if (bitmap != null) {
					selectedFile = selectfile;
					faceEditFrag.faceView.setMainBitmapWithDetectAndSetFacePosition(bitmap);
					faceEditFrag.faceView.setShapeClickListener(null);
					showNextStepView();
				} else {
					WsUtil.toastUser(AbsFaceActivity.this, "导入图片失败");
				}
			}
		}.execute(0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == Request_SelectImage) {
			if (data != null) {
				// Only the first entry of "select_result" is read, which matches the limit of one
				// set in selectImage.
				final String selectfile = data.getStringArrayListExtra(
						"select_result").get(0);
				WaitingTask.showWait(this, "正在处理，请稍候..");
				// The load is deferred 100 ms on the title layout's message queue, after the wait
				// dialog has been shown.
				titleFrag.titleLayout.postDelayed(new Runnable() {
					@Override
					public void run() {
						loadSelectFaceBitmapFile(selectfile, true);
					}
				}, 100);
			}
		}
	}

}
