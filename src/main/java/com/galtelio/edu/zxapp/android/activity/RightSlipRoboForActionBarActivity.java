/*
 * Adds a swipe-right-to-close gesture to RoboForActionBarActivity subclasses: onTouchEvent feeds
 * every touch event into one VelocityTracker and finishes the activity on a qualifying move.
 */
package com.galtelio.edu.zxapp.android.activity;

import android.view.MotionEvent;
import android.view.VelocityTracker;

public class RightSlipRoboForActionBarActivity extends RoboForActionBarActivity {

  /**
   * Raw screen x of the last press; the move distance is measured from here.
   */
  private float downX;

  private float currentX;

  private VelocityTracker velocityTracker;

  // a fast, mostly horizontal swipe to the right closes the activity
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    trackMovement(event);
    switch (event.getAction()) {
    case MotionEvent.ACTION_DOWN:
      downX = event.getRawX();
      break;
    case MotionEvent.ACTION_UP:
      recycleVelocityTracker();
      break;
    case MotionEvent.ACTION_MOVE:
      currentX = event.getRawX();
      int moveDistance = (int) (currentX - downX);
      int hSpeed = getHorizontalVelocity();
      // Speeds are pixels per second from computeCurrentVelocity(1000): a move 200 px to the right
      // at 300 px/s horizontally and 20 px/s vertically closes the activity, while a leftward move
      // gives a negative distance and never does.
      if (moveDistance > 150 && hSpeed > 200 && getVerticalVelocity() < 50) {
        finish();
      }
      break;
    default:
      break;
    }

    // Returning true consumes every event that reaches the activity.
    return true;
  }

  private void trackMovement(MotionEvent event) {
    if (velocityTracker == null) {
      velocityTracker = VelocityTracker.obtain();
    }
    velocityTracker.addMovement(event);
  }

  private void recycleVelocityTracker() {
    // The tracker is released on each up, and a new one is obtained on the next event.
    velocityTracker.recycle();
    velocityTracker = null;
  }

  private int getHorizontalVelocity() {
    velocityTracker.computeCurrentVelocity(1000);
    return Math.abs((int) velocityTracker.getXVelocity());
  }
  
  private int getVerticalVelocity(){
    velocityTracker.computeCurrentVelocity(1000);
    return Math.abs((int) velocityTracker.getYVelocity());
  }

}
