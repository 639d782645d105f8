/*
 * Hosts shape bubbles in a RelativeLayout, each placed by its layout margins. The add methods
 * create a bubble, center it after its first layout and open the keyboard on it. Three touch
 * listeners per bubble then drag the whole bubble, move its inner rect or move its dot. All of
 * them share the currentBubble selection with unSelect. drawToCanvas replays the bubbles onto any
 * canvas at their margin offsets.
 */
package com.milelin.agao.bubble;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class TextBubbleView extends RelativeLayout {

	/**
	 * Kept in the order the bubbles were added, which is the draw order in drawToCanvas; only the
	 * delete button removes entries.
	 */
	public List<TextBubble> textBubbles = new ArrayList<TextBubble>();
	/**
	 * The selected bubble or null. Each ACTION_DOWN handler deselects a different bubble held here
	 * before taking the slot.
	 */
	public TextBubble currentBubble = null;

	private InputMethodManager imm;

	public TextBubbleView(Context context) {
		super(context);
		setFocusableInTouchMode(true); // 设置焦点模式
		// Returning true consumes the touch, so a press that reaches the empty layout drops the
		// selection and the keyboard.
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				unSelect();
				return true;
			}
		});
		imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);

	}

	public void addRect() {
		addTextBubble("rect");
	}

	public void addOval() {
		addTextBubble("oval");
	}

	public void addText() {
		addTextBubble("text");
	}

	/**
	 * shape is kept on the bubble; the text listener compares it with "text" to choose between
	 * moving the whole bubble and moving its inner rect.
	 */
	private void addTextBubble(String shape) {
		final TextBubble textBubble = new TextBubble(getContext(), shape);

		// 设置默认大小，位置在布局完成后居中
		final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		addView(textBubble, params);
		textBubbles.add(textBubble);
		unSelect();
		currentBubble = textBubble;

		// The bubble's size is unknown until layout, so centering waits for the first global
		// layout; e.g. a 1080x1920 view and a 300x100 bubble give leftMargin 390 and topMargin
		// 910. The listener removes itself so later layouts do not re-center a bubble that has
		// been moved.
		textBubble.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						params.topMargin = (getHeight() - textBubble
								.getHeight()) / 2;
						params.leftMargin = (getWidth() - textBubble
								.getWidth()) / 2;
						textBubble.notMeasureChild();
						textBubble.setLayoutParams(params);
						textBubble.invalidate();
						// Dropping the drag listener lets the EditText take touches for editing;
						// unSelect installs a new one.
						textBubble.editText.setOnTouchListener(null);
						textBubble.editText.requestFocus();
						imm.showSoftInput(textBubble.editText,
								InputMethodManager.SHOW_IMPLICIT);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
							textBubble.getViewTreeObserver().removeOnGlobalLayoutListener(
									this);
						else
							textBubble.getViewTreeObserver().removeGlobalOnLayoutListener(
									this);
					}
				});

		textBubble.setOnTouchListener(new OnStickerTouchListener(textBubble));
		textBubble.editText.setOnTouchListener(new OnTexTouchListener(textBubble));
		textBubble.dot.setOnTouchListener(new OnDotTouchListener(textBubble));
		textBubble.delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The selection is cleared whichever bubble held it.
				currentBubble = null;
				textBubbles.remove(textBubble);
				imm.hideSoftInputFromWindow(textBubble.editText.getWindowToken(),
						InputMethodManager.HIDE_IMPLICIT_ONLY);
				TextBubbleView.this.removeView(textBubble);
			}
		});
	}

	/**
	 * Ends editing on the selected bubble and hides the keyboard; with nothing selected it only
	 * leaves currentBubble null.
	 */
	public void unSelect() {
		if (currentBubble != null) {
			currentBubble.setSelected(false);

			currentBubble.editText.clearFocus();
			currentBubble.editText.setOnTouchListener(new OnTexTouchListener(currentBubble));

			imm.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
		currentBubble = null;

	}

	/**
	 * Listener on a bubble's EditText while it is not being edited. lastX/lastY hold the previous
	 * raw screen point; raw coordinates stay steady while the bubble moves under the finger,
	 * unlike view-local ones.
	 */
	class OnTexTouchListener implements OnTouchListener {
		TextBubble textBubble;

		public OnTexTouchListener(TextBubble textBubble) {
			this.textBubble = textBubble;
		}

		int lastX, lastY;
		long startTime;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// 记录开始时间
				startTime = System.currentTimeMillis();
				if (currentBubble != null && currentBubble != textBubble) {
					unSelect();
				}
				textBubble.setSelected(true);
				currentBubble = textBubble;
				lastX = (int) event.getRawX();
				lastY = (int) event.getRawY();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// 按下时间很短则视为轻点，进入文字编辑
				long clickTime = System.currentTimeMillis() - startTime;
				// Only the press duration is checked, not the distance, so a drag that ends within
				// 100 ms also opens editing.
				if (clickTime < 100) {
					textBubble.editText.setOnTouchListener(null);
					textBubble.editText.requestFocus();
					imm.showSoftInput(textBubble.editText, InputMethodManager.SHOW_IMPLICIT);
				}
				break;
			case MotionEvent.ACTION_MOVE:

				// 如果是单指滑动则移动位置
				int dx = (int) event.getRawX() - lastX;
				int dy = (int) event.getRawY() - lastY;
				if (textBubble.shape == "text") {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textBubble
							.getLayoutParams();
					params.leftMargin += dx;
					params.topMargin += dy;
					textBubble.notMeasureChild();
					textBubble.setLayoutParams(params);
					textBubble.invalidate();

					lastX = (int) event.getRawX();
					lastY = (int) event.getRawY();
					break;
				}

				int left = textBubble.rect.left;
				int top = textBubble.rect.top;
				int right = textBubble.rect.right;
				int bottom = textBubble.rect.bottom;
				int xDuan = textBubble.x;
				int yDuan = textBubble.y;
				int my_width = textBubble.getWidth();
				int my_height = textBubble.getHeight();
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textBubble
						.getLayoutParams();
				int offsetX_layout = params.leftMargin;
				int offsetY_layout = params.topMargin;

				// 先移动内部矩形，超出的部分再移动整个布局
				int offsetX_margin = 0;
				int offsetY_margin = 0;

				// Splits dx between the margin and the rect. Leftward, the rect takes the move
				// until left would pass 0: left 10 and dx -15 give margin -5 and rect -10, leaving
				// rect.left at 0. Rightward, up to xDuan goes to the margin and the rest to the
				// rect: xDuan 4 and dx 10 give margin 4 and rect 6.
				if (dx < 0) {
					if (left + dx > 0) {
						offsetX_margin = 0;
					} else {
						offsetX_margin = left + dx;
					}
				} else if (xDuan > 0) {
					if (dx < xDuan) {
						offsetX_margin = dx;
					} else {
						offsetX_margin = xDuan;
					}
				} else {
					offsetX_margin = 0;
				}

				if (dy < 0) {
					if (top + dy > 0) {
						offsetY_margin = 0;
					} else {
						offsetY_margin = top + dy;
					}
				} else if (yDuan > 0) {
					if (dy < yDuan) {
						offsetY_margin = dy;
					} else {
						offsetY_margin = yDuan;
					}
				} else {
					offsetY_margin = 0;
				}

				int offsetX_rect = dx - offsetX_margin;
				int offsetY_rect = dy - offsetY_margin;

				textBubble.rect.left += offsetX_rect;
				textBubble.rect.top += offsetY_rect;
				textBubble.rect.right += offsetX_rect;
				textBubble.rect.bottom += offsetY_rect;
				// x and y move against the margin: x rises by 5 in the leftward example and drops
				// to 0 in the rightward one.
				textBubble.x -= offsetX_margin;
				textBubble.y -= offsetY_margin;

				params.leftMargin += offsetX_margin;
				params.topMargin += offsetY_margin;
				textBubble.notMeasureChild();
				textBubble.setLayoutParams(params);
				textBubble.invalidate();

				// 记录本次移动结束时的左指位置
				lastX = (int) event.getRawX();
				lastY = (int) event.getRawY();
				break;
			}
			return true;
		}
	}

	/**
	 * Listener on a bubble's dot. A drag shifts the margin and the rect by opposite amounts, so
	 * the rect holds still on screen, and the remainder goes into x and y.
	 */
	class OnDotTouchListener implements OnTouchListener {
		TextBubble textBubble;

		public OnDotTouchListener(TextBubble textBubble) {
			this.textBubble = textBubble;
		}

		int lastX, lastY;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (currentBubble != null && currentBubble != textBubble) {
					unSelect();
				}
				textBubble.setSelected(true);
				currentBubble = textBubble;
				lastX = (int) event.getRawX();
				lastY = (int) event.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				int dx = (int) event.getRawX() - lastX;
				int dy = (int) event.getRawY() - lastY;

				int left = textBubble.rect.left;
				int top = textBubble.rect.top;
				int right = textBubble.rect.right;
				int bottom = textBubble.rect.bottom;
				int xDuan = textBubble.x;
				int yDuan = textBubble.y;
				int my_width = textBubble.getWidth();
				int my_height = textBubble.getHeight();
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textBubble
						.getLayoutParams();
				int offsetX_layout = params.leftMargin;
				int offsetY_layout = params.topMargin;

				int offsetX_margin = 0;
				int offsetY_margin = 0;

				// Leftward, x takes dx until it would pass 0, then the excess becomes margin: x 3
				// and dx -8 give margin -5 and x 0. Rightward, the margin takes up to left: left
				// 20 and dx 5 give margin 5 and rect.left 15, with x unchanged.
				if (dx < 0) {
					if (xDuan + dx > 0) {
						offsetX_margin = 0;
					} else {
						offsetX_margin = xDuan + dx;
					}
				} else {
					if (dx - left < 0) {
						offsetX_margin = dx;
					} else {
						offsetX_margin = left;
					}
				}

				if (dy < 0) {
					if (yDuan + dy > 0) {
						offsetY_margin = 0;
					} else {
						offsetY_margin = yDuan + dy;
					}

				} else {
					if (dy - top < 0) {
						offsetY_margin = dy;
					} else {
						offsetY_margin = top;
					}
				}

				int offsetX_rect = dx - offsetX_margin;
				int offsetY_rect = dy - offsetY_margin;

				textBubble.x += offsetX_rect;
				textBubble.y += offsetY_rect;
				textBubble.rect.left -= offsetX_margin;
				textBubble.rect.top -= offsetY_margin;
				textBubble.rect.right -= offsetX_margin;
				textBubble.rect.bottom -= offsetY_margin;

				params.leftMargin += offsetX_margin;
				params.topMargin += offsetY_margin;

				textBubble.notMeasureChild();
				textBubble.setLayoutParams(params);
				textBubble.invalidate();

				lastX = (int) event.getRawX();
				lastY = (int) event.getRawY();
				break;
			}
			return true;
		}
	}

	/**
	 * Listener on the bubble body: drags the whole bubble by adding each raw move delta to its
	 * margins.
	 */
	class OnStickerTouchListener implements OnTouchListener {
		TextBubble textBubble;

		public OnStickerTouchListener(TextBubble textBubble) {
			this.textBubble = textBubble;
		}

		int lastX, lastY;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (currentBubble != null && currentBubble != textBubble) {
					unSelect();
				}
				textBubble.setSelected(true);
				currentBubble = textBubble;
				lastX = (int) event.getRawX();
				lastY = (int) event.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				if (textBubble.isSelected()) {
					int dx = (int) event.getRawX() - lastX;
					int dy = (int) event.getRawY() - lastY;
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textBubble
							.getLayoutParams();
					params.leftMargin += dx;
					params.topMargin += dy;
					textBubble.notMeasureChild();
					textBubble.setLayoutParams(params);
					textBubble.invalidate();
				}

				// 记录本次移动结束时的左指位置
				lastX = (int) event.getRawX();
				lastY = (int) event.getRawY();
				break;
			}

			return true;
		}
	}

	/**
	 * View.draw paints in the bubble's own coordinates, so each bubble is shifted by its margins;
	 * save/restore keeps the translates from accumulating.
	 */
	public void drawToCanvas(Canvas canvas) {
		// 按各气泡的布局边距平移后绘制
		for (int i = 0; i < textBubbles.size(); i++) {
			TextBubble textBubble = textBubbles.get(i);
			canvas.save();
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textBubble
					.getLayoutParams();
			canvas.translate(params.leftMargin, params.topMargin);
			textBubble.draw(canvas);
			canvas.restore();

		}
	}
}
