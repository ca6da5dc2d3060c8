package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

/**
 * The round button the service floats over other apps: a filled circle in the chosen colour.
 * A drag moves it and saves its place in "xFloatingPos"/"yFloatingPos"; one tap, a double tap
 * and a long press go to their listeners.
 */
public class FloatingButtonView extends View {

	public interface OnSingleClickListener {
		void onSingleClick();
	}

	public interface OnDoubleClickListener {
		void onDoubleClick();
	}

	public interface OnLongPressListener {
		void onLongPress();
	}

	private final WindowManager windowManager;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final GestureDetector gestureDetector;
	private final int touchSlop;
	private WindowManager.LayoutParams layoutParams;
	private OnSingleClickListener singleClickListener;
	private OnDoubleClickListener doubleClickListener;
	private OnLongPressListener longPressListener;
	private int startX;
	private int startY;
	private float touchX;
	private float touchY;
	private boolean dragging;

	public FloatingButtonView(Context context) {
		super(context);
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// the same colour and default the service reads for updateSize
		paint.setColor(AppUtils.getInt(context, "floating_color_choice", -436076288));
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (singleClickListener != null) {
					singleClickListener.onSingleClick();
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (doubleClickListener != null) {
					doubleClickListener.onDoubleClick();
				}
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				if (longPressListener != null) {
					longPressListener.onLongPress();
				}
			}
		});
	}

	/** Adds the button to the window manager with these parameters (its size and place). */
	public void attach(WindowManager.LayoutParams params) {
		layoutParams = params;
		windowManager.addView(this, params);
	}

	public void setOnFloatingSingleClickListener(OnSingleClickListener listener) {
		singleClickListener = listener;
	}

	public void setOnFloatingDoubleClickListener(OnDoubleClickListener listener) {
		doubleClickListener = listener;
	}

	public void setOnFloatingLongPressListener(OnLongPressListener listener) {
		longPressListener = listener;
	}

	/** Resizes the button to sizePx square and repaints it in color. */
	public void updateSize(int sizePx, int color) {
		paint.setColor(color);
		layoutParams.width = sizePx;
		layoutParams.height = sizePx;
		windowManager.updateViewLayout(this, layoutParams);
		invalidate();
	}

	/** Removes the button from the window manager. */
	public void destroy() {
		windowManager.removeView(this);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startX = layoutParams.x;
			startY = layoutParams.y;
			touchX = event.getRawX();
			touchY = event.getRawY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = event.getRawX() - touchX;
			float dy = event.getRawY() - touchY;
			if (!dragging && (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)) {
				dragging = true;
			}
			if (dragging) {
				layoutParams.x = startX + (int) dx;
				layoutParams.y = startY + (int) dy;
				windowManager.updateViewLayout(this, layoutParams);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				AppUtils.putInt(getContext(), "xFloatingPos", layoutParams.x);
				AppUtils.putInt(getContext(), "yFloatingPos", layoutParams.y);
				dragging = false;
			}
			break;
		}
		return true;
	}
}
