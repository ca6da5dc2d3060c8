package unnamed;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Watches the touches of a pager for a fling towards the next page (right to left) and calls
 * onSwipe() for it. onTouch returns false, so the pager still gets every event and scrolls.
 */
public class SwipeTouchListener implements View.OnTouchListener {

	private final GestureDetector gestureDetector;

	public SwipeTouchListener(Context context) {
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (e1 != null && e2 != null) {
					float dx = e2.getX() - e1.getX();
					if (dx < 0 && Math.abs(dx) > Math.abs(e2.getY() - e1.getY())) {
						onSwipe();
						return true;
					}
				}
				return false;
			}
		});
	}

	/** Called on a fling towards the next page; does nothing here. */
	public void onSwipe() {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		return false;
	}
}
