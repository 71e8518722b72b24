/*
 * Turns a stream of touch events into at most one navigation command per gesture. A one-finger
 * horizontal swipe gives BACK or FORWARD, a two-finger vertical swipe gives PAGE_UP or PAGE_DOWN,
 * and two quick two-finger taps in one half of the viewport give TOP or END. configure must supply
 * a positive height before a DOWN can start a gesture, and accept is then fed every event in order
 * from DOWN to UP. An irregular event sets rejected, which holds until the next DOWN, while the
 * pending-tap fields outlive a gesture so that two gestures can pair into a double tap.
 */
package vip.thatiam.rfs;

public final class NavigationGesturePolicy {
  public enum Action {
    DOWN,
    POINTER_DOWN,
    MOVE,
    POINTER_UP,
    UP,
    CANCEL
  }

  public enum Command {
    BACK,
    FORWARD,
    PAGE_UP,
    PAGE_DOWN,
    TOP,
    END
  }

  public record Point(int id, float x, float y) {}

  public record Decision(boolean intercept, Command command) {}

  private enum Axis {
    NONE,
    HORIZONTAL,
    VERTICAL
  }

  private final float slop;
  private final float swipeDistance;
  private final long startTimeout;
  private final long tapTimeout;
  private final long doubleTapTimeout;
  private final float doubleTapSlop;

  private float viewportHeight;
  private boolean active;
  private boolean rejected;
  private boolean intercept;
  private boolean pair;
  private boolean pairReleased;
  private boolean tapEligible;
  private boolean upperHalf;
  private boolean sameHalf;
  private Axis axis = Axis.NONE;
  private int direction;
  private long began;
  private long lastTime;
  private int firstId;
  private int secondId;
  private int remainingId;
  private float firstX;
  private float firstY;
  private float secondX;
  private float secondY;
  private float remainingX;
  private float remainingY;
  private float centroidX;
  private float centroidY;
  /**
   * The pending fields describe the last completed two-finger tap, and resetGesture never clears
   * them, so they carry into the next gesture.
   */
  private boolean pendingTap;
  private boolean pendingUpperHalf;
  private long pendingUpTime;
  private float pendingX;
  private float pendingY;
  private Command releaseCommand;

  public NavigationGesturePolicy(
      float touchSlopPx,
      float swipeDistancePx,
      long startTimeoutMs,
      long tapTimeoutMs,
      long doubleTapTimeoutMs,
      float doubleTapSlopPx) {
    if (!Float.isFinite(touchSlopPx)
        || touchSlopPx < 0f
        || !Float.isFinite(swipeDistancePx)
        || swipeDistancePx <= touchSlopPx
        || !Float.isFinite(doubleTapSlopPx)
        || doubleTapSlopPx < touchSlopPx
        || startTimeoutMs <= 0
        || tapTimeoutMs <= 0
        || doubleTapTimeoutMs <= 0) {
      throw new IllegalArgumentException("Invalid gesture limits");
    }
    slop = touchSlopPx;
    swipeDistance = swipeDistancePx;
    startTimeout = startTimeoutMs;
    // The tap window never exceeds the start window; for example, tapTimeoutMs 300 with
    // startTimeoutMs 200 stores 200.
    tapTimeout = Math.min(tapTimeoutMs, startTimeoutMs);
    doubleTapTimeout = doubleTapTimeoutMs;
    doubleTapSlop = doubleTapSlopPx;
  }

  public void configure(float height) {
    if (!Float.isFinite(height) || height <= 0f) {
      cancel();
      viewportHeight = 0f;
      return;
    }
    // Tap halves are measured against this height, so a changed height drops any pending first
    // tap.
    if (height != viewportHeight) pendingTap = false;
    viewportHeight = height;
  }

  public Decision accept(Action action, long eventTime, int actionIndex, Point... points) {
    if (action == Action.DOWN) {
      resetGesture();
      // The single point's id must equal actionIndex, which is kept as firstId and matched against
      // point ids in every later event.
      if (eventTime < 0
          || viewportHeight <= 0f
          || !validPoints(points, 1)
          || points[0].id() != actionIndex) {
        pendingTap = false;
        return decision(null);
      }
      // The pending first tap survives resetGesture and expires here if this DOWN comes more than
      // doubleTapTimeout after that tap's UP, or before it.
      if (pendingTap
          && (eventTime < pendingUpTime || eventTime - pendingUpTime > doubleTapTimeout)) {
        pendingTap = false;
      }
      active = true;
      began = eventTime;
      lastTime = eventTime;
      firstId = actionIndex;
      firstX = points[0].x();
      firstY = points[0].y();
      return decision(null);
    }
    if (!active) return decision(null);

    // A cancelled (or unknown) action ends the gesture: discard partial state and commit nothing.
    if (action == Action.CANCEL || action == null) {
      cancel();
      return decision(null);
    }

    // Backward timestamps, or an event more than 1000 after began, reject the gesture, but
    // processing continues, so a POINTER_DOWN still sets intercept.
    if (eventTime < lastTime || eventTime - began > 1000) reject();
    lastTime = eventTime;
    if (action == Action.POINTER_DOWN) intercept = true;

    // Only one or two valid, distinct points are accepted.
    if (points == null
        || points.length > 2
        || !validPoints(points, points == null ? 1 : points.length)) {
      reject();
    }

    if (!rejected) {
      switch (action) {
        case POINTER_DOWN -> addSecondPointer(eventTime, actionIndex, points);
        case MOVE -> updateMotion(eventTime, points);
        case POINTER_UP -> releasePointer(eventTime, actionIndex, points);
        case UP -> {
          Command emitted = finish(eventTime, actionIndex, points);
          active = false;
          return decision(emitted);
        }
        default -> reject();
      }
    }
    if (action == Action.UP) active = false;
    return decision(null);
  }

  public void cancel() {
    reject();
    active = false;
  }

  private void addSecondPointer(long eventTime, int actionIndex, Point[] points) {
    intercept = true;
    // A second finger is accepted only once and before any axis has locked. It must arrive within
    // min(150, tapTimeout) of the DOWN, while the first finger is still within slop of its landing
    // point.
    if (pair || axis != Axis.NONE || eventTime - began > Math.min(150L, tapTimeout)
        || !validPoints(points, 2)
        || actionIndex == firstId) {
      reject();
      return;
    }
    Point one = find(points, firstId);
    Point two = find(points, actionIndex);
    if (one == null
        || two == null
        || Math.hypot(one.x() - firstX, one.y() - firstY) > slop) {
      reject();
      return;
    }
    pair = true;
    tapEligible = true;
    secondId = actionIndex;
    secondX = two.x();
    secondY = two.y();
    centroidX = (firstX + secondX) / 2f;
    centroidY = (firstY + secondY) / 2f;
    upperHalf = firstY < viewportHeight / 2f;
    // Both fingers must land inside the viewport on the same side of its middle; with height 1000,
    // Ys of 300 and 450 give sameHalf true, while 300 and 600 give false.
    sameHalf = upperHalf == (secondY < viewportHeight / 2f)
        && firstY >= 0
        && secondY >= 0
        && firstY < viewportHeight
        && secondY < viewportHeight;
  }

  private void updateMotion(long eventTime, Point[] points) {
    // After one finger of a pair lifts, the other may only move within slop of where it was at
    // that moment.
    if (pairReleased) {
      Point remaining = find(points, remainingId);
      if (!validPoints(points, 1)
          || remaining == null
          || Math.hypot(remaining.x() - remainingX, remaining.y() - remainingY) > slop) {
        reject();
      }
      return;
    }
    if (!validPoints(points, pair ? 2 : 1)) {
      reject();
      return;
    }

    Point first = find(points, firstId);
    Point second = pair ? find(points, secondId) : null;
    if (first == null || (pair && second == null)) {
      reject();
      return;
    }
    float dx1 = first.x() - firstX;
    float dy1 = first.y() - firstY;
    if (!Float.isFinite(dx1) || !Float.isFinite(dy1)) {
      reject();
      return;
    }
    float dx = dx1;
    float dy = dy1;
    if (pair) {
      float dx2 = second.x() - secondX;
      float dy2 = second.y() - secondY;
      if (!Float.isFinite(dx2) || !Float.isFinite(dy2)) {
        reject();
        return;
      }
      // Either finger leaving slop forfeits the tap. Fingers that drift apart from each other by
      // more than max(3·slop, swipeDistance/2), or that move vertically in opposite directions,
      // reject outright.
      if (Math.hypot(dx1, dy1) > slop || Math.hypot(dx2, dy2) > slop) tapEligible = false;
      if ((float) Math.hypot(dx1 - dx2, dy1 - dy2) > Math.max(slop * 3f, swipeDistance / 2f)) {
        reject();
        return;
      }
      if (Math.abs(dy1) > slop && Math.abs(dy2) > slop && Math.signum(dy1) != Math.signum(dy2)) {
        reject();
        return;
      }
      // Only common contact translation may select an axis.
      dx = (dx1 + dx2) / 2f;
      dy = (dy1 + dy2) / 2f;
    }
    // An axis locks only when the averaged movement exceeds slop within startTimeout, and it needs
    // 1.5× dominance; with slop 10, dx 30 and dy 15 locks HORIZONTAL, while dx 20 and dy 18
    // rejects.
    if (Math.hypot(dx, dy) > slop) {
      pendingTap = false;
      if (axis == Axis.NONE) {
        if (eventTime - began > startTimeout) {
          reject();
          return;
        }
        if (Math.abs(dx) >= Math.abs(dy) * 1.5f && Math.abs(dx) > slop) {
          axis = Axis.HORIZONTAL;
          direction = dx > 0 ? 1 : -1;
          intercept = true;
          // Two-finger horizontal and one-finger vertical motion are not commands, so each rejects
          // as soon as its axis locks.
          if (pair) reject();
        } else if (Math.abs(dy) >= Math.abs(dx) * 1.5f && Math.abs(dy) > slop) {
          axis = Axis.VERTICAL;
          direction = dy > 0 ? 1 : -1;
          if (!pair) reject();
        } else {
          reject();
        }
      }
    }
    // Once locked, moving back past slop against the direction, or drifting sideways beyond
    // max(slop, main distance/1.5), rejects.
    if (axis == Axis.HORIZONTAL
        && (direction * dx < -slop || Math.abs(dy) > Math.max(slop, Math.abs(dx) / 1.5f))) {
      reject();
    }
    if (axis == Axis.VERTICAL
        && (direction * dy < -slop || Math.abs(dx) > Math.max(slop, Math.abs(dy) / 1.5f))) {
      reject();
    }
  }

  private void releasePointer(long eventTime, int actionIndex, Point[] points) {
    if (!pair || pairReleased || (actionIndex != firstId && actionIndex != secondId)) {
      reject();
      return;
    }
    updateMotion(eventTime, points);
    if (rejected) return;
    // The page command is fixed from both fingers' positions at this first lift and held until the
    // final UP, unless a later reject clears it.
    releaseCommand = command(points);
    pairReleased = true;
    remainingId = actionIndex == firstId ? secondId : firstId;
    Point remaining = find(points, remainingId);
    remainingX = remaining.x();
    remainingY = remaining.y();
  }

  private Command finish(long eventTime, int actionIndex, Point[] points) {
    // The UP must come from the finger still down: the remaining one after a pair release, or the
    // first finger otherwise. A pair that never saw POINTER_UP rejects.
    if (!validPoints(points, 1)
        || actionIndex != (pairReleased ? remainingId : firstId)
        || (pair && !pairReleased)) {
      reject();
      return null;
    }
    updateMotion(eventTime, points);
    if (rejected) return null;
    if (pairReleased) {
      Command result = releaseCommand;
      if (result != null) return result;
      // An unswiped pair counts as a tap only if neither finger left slop, both landed in one
      // half, and DOWN to UP took at most tapTimeout.
      if (!tapEligible || !sameHalf || eventTime - began > tapTimeout) {
        pendingTap = false;
        return null;
      }
      return completePairTap(eventTime);
    }
    pendingTap = false;
    return command(points);
  }

  private Command completePairTap(long eventTime) {
    // This tap completes a double tap when the previous one was in the same half and ended no
    // later than this began, within doubleTapTimeout, and the centroids lie within doubleTapSlop.
    // Otherwise it becomes the new first tap.
    if (pendingTap
        && pendingUpperHalf == upperHalf
        && began >= pendingUpTime
        && began - pendingUpTime <= doubleTapTimeout
        && Math.hypot(centroidX - pendingX, centroidY - pendingY) <= doubleTapSlop) {
      pendingTap = false;
      return upperHalf ? Command.TOP : Command.END;
    }
    pendingTap = true;
    pendingUpperHalf = upperHalf;
    pendingUpTime = eventTime;
    pendingX = centroidX;
    pendingY = centroidY;
    return null;
  }

  private Command command(Point[] points) {
    // The sign comes from the first finger's displacement alone; a horizontal move of at least
    // swipeDistance to the right gives BACK and to the left FORWARD.
    if (rejected || axis == Axis.NONE) return null;
    Point first = find(points, firstId);
    if (first == null) return null;
    float dx = first.x() - firstX;
    float dy = first.y() - firstY;
    if (axis == Axis.HORIZONTAL) {
      if (pair || Math.abs(dx) < swipeDistance) return null;
      return dx > 0 ? Command.BACK : Command.FORWARD;
    }
    // A vertical command also needs the second finger to cover swipeDistance vertically; downward
    // movement (dy > 0) gives PAGE_UP.
    if (!pair || Math.abs(dy) < swipeDistance) return null;
    Point second = find(points, secondId);
    if (second == null || Math.abs(second.y() - secondY) < swipeDistance) return null;
    return dy > 0 ? Command.PAGE_UP : Command.PAGE_DOWN;
  }

  private void resetGesture() {
    active = false;
    rejected = false;
    intercept = false;
    pair = false;
    pairReleased = false;
    tapEligible = false;
    axis = Axis.NONE;
    direction = 0;
    releaseCommand = null;
  }

  private void reject() {
    // Rejection also drops a pending first tap and any held release command, so a bad gesture
    // between two taps breaks the pair.
    rejected = true;
    pendingTap = false;
    releaseCommand = null;
  }

  private Decision decision(Command command) {
    return new Decision(intercept, command);
  }

  private static Point find(Point[] points, int actionIndex) {
    if (points == null) return null;
    for (Point point : points) if (point.id() == actionIndex) return point;
    return null;
  }

  private static boolean validPoints(Point[] points, int expected) {
    if (points == null || expected < 1 || points.length != expected) return false;
    for (int i = 0; i < points.length; i++) {
      Point point = points[i];
      if (point == null
          || point.id() < 0
          || !Float.isFinite(point.x())
          || !Float.isFinite(point.y())) {
        return false;
      }
      for (int j = 0; j < i; j++) if (points[j].id() == point.id()) return false;
    }
    return true;
  }
}
