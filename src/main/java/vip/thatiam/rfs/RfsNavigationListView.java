/*
 * Runs each finger touch stream either through the stock ListView or through a
 * NavigationGesturePolicy that can take it over. On ACTION_DOWN the view snapshots the owner
 * token, adapter and data generation. Every later event is checked against that snapshot, and any
 * mismatch makes the view take over the stream and drop its command. Once the policy asks to
 * intercept, ListView gets a synthetic cancel and the parent is told not to intercept; the
 * command, if any, goes to the navigate consumer on UP or CANCEL. Adapter and data changes bump a
 * generation counter that both gesture streams and stock item clicks are checked against.
 */
package vip.thatiam.rfs;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * ListView that routes finger touch-screen gestures through {@link NavigationGesturePolicy}.
 * Other tool types, other sources and touch exploration keep the platform's list handling.
 */
public final class RfsNavigationListView extends ListView {
    private final NavigationGesturePolicy policy;
    /**
     * These defaults keep the custom path off (gesturesEnabled false) until
     * configureNavigationGestures is called.
     */
    private Supplier<Object> ownerToken = () -> null;
    private BooleanSupplier gesturesEnabled = () -> false;
    private Consumer<NavigationGesturePolicy.Command> navigate = command -> { };
    private Object gestureOwner;
    private Object previousOwner;
    private ListAdapter originAdapter;
    /**
     * This snapshot of dataGeneration is taken at ACTION_DOWN, and any later bump to
     * dataGeneration makes the current stream stale.
     */
    private long originGeneration;
    private long dataGeneration;
    private boolean tracking;
    private boolean owned;
    /**
     * Once set, the stream stays owned until it ends and never yields a command.
     */
    private boolean canceled;
    /**
     * These fields hold the stream snapshot from the last stock UP; the wrapped item-click
     * listener compares it with the current state.
     */
    private boolean queuedClick;
    private Object queuedClickOwner;
    private long queuedClickGeneration;
    private ListAdapter queuedClickAdapter;
    private final Runnable clearQueuedClick = this::resetQueuedClick;

    private final DataSetObserver gestureObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            invalidateGestureData();
        }

        @Override
        public void onInvalidated() {
            invalidateGestureData();
        }
    };

    public RfsNavigationListView(Context context) {
        this(context, null);
    }

    /**
     * Field initializers run after super(), so policy and gestureObserver are still null if
     * ListView calls setAdapter during construction; the null checks below cover that case, and
     * the constructor then registers the observer on that first adapter.
     */
    public RfsNavigationListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        float density = context.getResources().getDisplayMetrics().density;
        float slop = configuration.getScaledTouchSlop();
        // For example, density 2 and a 16 px slop give max(96, 32) = 96 px.
        float minimumSpan = Math.max(48f * density, 2f * slop);
        policy = new NavigationGesturePolicy(
                slop,
                minimumSpan,
                ViewConfiguration.getLongPressTimeout(),
                ViewConfiguration.getTapTimeout() * 2L,
                ViewConfiguration.getDoubleTapTimeout(),
                Math.max(slop, configuration.getScaledDoubleTapSlop()));
        if (getAdapter() != null) getAdapter().registerDataSetObserver(gestureObserver);
    }

    /**
     * Binds the custom path to the owner identity, the enabled setting, and the command sink.
     */
    public void configureNavigationGestures(Supplier<Object> ownerToken,
                                            BooleanSupplier gesturesEnabled,
                                            Consumer<NavigationGesturePolicy.Command> navigate) {
        this.ownerToken = Objects.requireNonNull(ownerToken);
        this.gesturesEnabled = Objects.requireNonNull(gesturesEnabled);
        this.navigate = Objects.requireNonNull(navigate);
        policy.cancel();
        // A stream already in progress is then taken over on its next event and ends without a
        // command.
        canceled = tracking;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        ListAdapter old = getAdapter();
        if (old != null && gestureObserver != null) old.unregisterDataSetObserver(gestureObserver);
        super.setAdapter(adapter);
        if (adapter != null && gestureObserver != null) adapter.registerDataSetObserver(gestureObserver);
        invalidateGestureData();
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        super.setOnItemClickListener(listener == null ? null
                : (parent, view, position, id) -> {
                    // A click passes if no stock UP was guarded, or if the guarded stream's
                    // generation, adapter and owner still match. The guard is consumed either way,
                    // so it applies to at most one click.
                    boolean eligible = !queuedClick
                            || (queuedClickGeneration == dataGeneration
                                    && queuedClickAdapter == getAdapter()
                                    && Objects.equals(queuedClickOwner, ownerToken.get()));
                    resetQueuedClick();
                    if (eligible) listener.onItemClick(parent, view, position, id);
                });
    }

    private void invalidateGestureData() {
        // Bumping the counter makes any stream in flight, and any click guarded from one, fail its
        // snapshot check.
        dataGeneration++;
        if (policy != null) policy.cancel();
        // This drops clicks and long presses ListView has already posted for the old data.
        cancelPendingInputEvents();
        cancelLongPress();
        canceled = tracking;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int actionMasked = event.getActionMasked();
        if (actionMasked == MotionEvent.ACTION_DOWN) {
            // A new DOWN while a stream is still open means its UP or CANCEL never came, so that
            // stream is closed first.
            if (tracking || owned) {
                policy.cancel();
                finishStream();
            }
            owned = false;
            canceled = false;
            tracking = customGesturesAvailable(event);
            if (!tracking) {
                policy.cancel();
                return super.dispatchTouchEvent(event);
            }
            gestureOwner = ownerToken.get();
            // The policy is reset whenever the owner differs from the previous custom stream's
            // owner.
            if (!Objects.equals(previousOwner, gestureOwner)) policy.cancel();
            previousOwner = gestureOwner;
            originAdapter = getAdapter();
            originGeneration = dataGeneration;
            policy.configure(getHeight());
        }
        if (!tracking) return super.dispatchTouchEvent(event);

        // These checks repeat on every event, so turning on touch exploration, a change of owner
        // or new data in mid-stream all end in a takeover with no command.
        if (canceled || !customGesturesAvailable(event) || !Objects.equals(gestureOwner, ownerToken.get())
                || originAdapter != getAdapter() || originGeneration != dataGeneration) {
            canceled = true;
            policy.cancel();
            takeOwnership(event);
        }
        NavigationGesturePolicy.Decision decision;
        if (canceled) {
            // A canceled stream keeps intercepting and carries no command, so the rest of it is
            // swallowed.
            decision = new NavigationGesturePolicy.Decision(true, null);
        } else {
            NavigationGesturePolicy.Point[] points = pointsFor(event);
            decision = policy.accept(actionFor(event), event.getEventTime(),
                    event.getPointerId(event.getActionIndex()), points);
        }
        if (decision.intercept()) takeOwnership(event);

        boolean dispatchedOwned = owned;
        boolean finish = actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_CANCEL;
        if (!dispatchedOwned) {
            // The snapshot is stored before ListView handles the UP, so a click it posts is
            // checked against the state at DOWN.
            if (actionMasked == MotionEvent.ACTION_UP) guardQueuedNativeClick();
            boolean handled = super.dispatchTouchEvent(event);
            if (finish) finishStream();
            return handled;
        }
        if (finish) {
            // The snapshot is checked again at the end, because navigate should not run against an
            // owner or data set that changed during the stream.
            NavigationGesturePolicy.Command command = canceled || !Objects.equals(gestureOwner, ownerToken.get())
                    || originAdapter != getAdapter() || originGeneration != dataGeneration
                    ? null : decision.command();
            // The stream is cleared before navigate runs. If the callback swaps the adapter,
            // invalidateGestureData then sees tracking false and does not mark a new stream
            // canceled.
            finishStream();
            if (command != null) navigate.accept(command);
        }
        // Owned streams are always reported handled, even when no command comes out.
        return true;
    }

    private void guardQueuedNativeClick() {
        queuedClick = true;
        queuedClickOwner = gestureOwner;
        queuedClickGeneration = originGeneration;
        queuedClickAdapter = originAdapter;
        removeCallbacks(clearQueuedClick);
        // The extra 1 ms makes the guard outlive the pressed-state delay; after that it is
        // cleared, so a later click is not checked against a stale snapshot.
        postDelayed(clearQueuedClick, ViewConfiguration.getPressedStateDuration() + 1L);
    }

    private void resetQueuedClick() {
        queuedClick = false;
        queuedClickOwner = null;
        queuedClickAdapter = null;
        removeCallbacks(clearQueuedClick);
    }

    private boolean customGesturesAvailable(MotionEvent event) {
        if (!isEnabled() || !gesturesEnabled.getAsBoolean()
                || !event.isFromSource(InputDevice.SOURCE_TOUCHSCREEN)) return false;
        AccessibilityManager manager = getContext().getSystemService(AccessibilityManager.class);
        // Touch exploration keeps the platform's handling.
        if (manager != null && manager.isTouchExplorationEnabled()) return false;
        for (int i = 0; i < event.getPointerCount(); i++) {
            int toolType = event.getToolType(i);
            // A single stylus, mouse or other non-finger pointer anywhere in the event sends the
            // whole stream down the stock path.
            if (toolType != MotionEvent.TOOL_TYPE_FINGER
                    && toolType != MotionEvent.TOOL_TYPE_UNKNOWN) return false;
        }
        return true;
    }

    private void takeOwnership(MotionEvent event) {
        // Repeat calls within a stream are no-ops, so ListView only ever gets one synthetic
        // cancel.
        if (owned) return;
        owned = true;
        MotionEvent cancel = MotionEvent.obtain(event);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        try {
            // Let ListView cancel its own handling of the stream before it is taken over.
            super.dispatchTouchEvent(cancel);
        } finally {
            cancel.recycle();
        }
        cancelLongPress();
        setPressed(false);
        smoothScrollBy(0, 0);
        // Stopping the parent from intercepting keeps the rest of the stream coming to this view;
        // finishStream lifts the block again.
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
    }

    private void finishStream() {
        tracking = false;
        owned = false;
        canceled = false;
        originAdapter = null;
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
    }

    @Override
    protected void onDetachedFromWindow() {
        // A stream can be cut off by detachment without an UP, so all stream and click-guard state
        // is cleared here.
        policy.cancel();
        resetQueuedClick();
        finishStream();
        super.onDetachedFromWindow();
    }

    private static NavigationGesturePolicy.Action actionFor(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: return NavigationGesturePolicy.Action.DOWN;
            case MotionEvent.ACTION_POINTER_DOWN: return NavigationGesturePolicy.Action.POINTER_DOWN;
            case MotionEvent.ACTION_MOVE: return NavigationGesturePolicy.Action.MOVE;
            case MotionEvent.ACTION_POINTER_UP: return NavigationGesturePolicy.Action.POINTER_UP;
            case MotionEvent.ACTION_UP: return NavigationGesturePolicy.Action.UP;
            // ACTION_CANCEL and any other action, such as ACTION_OUTSIDE, both map to CANCEL.
            default: return NavigationGesturePolicy.Action.CANCEL;
        }
    }

    private static NavigationGesturePolicy.Point[] pointsFor(MotionEvent event) {
        // Only the first three pointers by index are passed on to the policy; any further pointers
        // are ignored.
        int count = Math.min(3, event.getPointerCount());
        NavigationGesturePolicy.Point[] points = new NavigationGesturePolicy.Point[count];
        for (int i = 0; i < count; i++) {
            points[i] = new NavigationGesturePolicy.Point(
                    event.getPointerId(i), event.getX(i), event.getY(i));
        }
        return points;
    }
}
