/*
 * Keeps a current entry between two stacks, each holding at most capacity entries. visit, back and
 * forward move entries between them. backEntries and forwardEntries return copies ordered oldest
 * first, whose last element is the next one back or forward would make current.
 */
package vip.thatiam.rfs;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Objects;

/** Bounded back and forward navigation stacks around a current entry. */
public final class NavigationHistory<T> {
  private final int capacity;
  private final Deque<T> back = new ArrayDeque<>();
  private final Deque<T> forward = new ArrayDeque<>();
  private T current;

  public NavigationHistory(
      int capacity, T current, List<? extends T> back, List<? extends T> forward) {
    if (capacity < 1) throw new IllegalArgumentException("History capacity must be positive.");
    this.capacity = capacity;
    this.current = Objects.requireNonNull(current, "current");
    // Restored lists are pushed in order with nulls skipped, so a list longer than capacity loses
    // its first entries.
    restoreEntries(this.back, Objects.requireNonNull(back, "backEntries"));
    restoreEntries(this.forward, Objects.requireNonNull(forward, "forwardEntries"));
  }

  public NavigationHistory(int capacity, T current) {
    this(capacity, current, List.of(), List.of());
  }

  public int capacity() {
    return capacity;
  }

  public T current() {
    return current;
  }

  public boolean canGoBack() {
    return !back.isEmpty();
  }

  public boolean canGoForward() {
    return !forward.isEmpty();
  }

  public boolean visit(T destination) {
    T safeDestination = Objects.requireNonNull(destination, "destination");
    // Visiting an entry equal to the current one changes nothing and returns false; any real visit
    // clears the forward stack.
    if (Objects.equals(current, safeDestination)) return false;
    push(back, current);
    current = safeDestination;
    forward.clear();
    return true;
  }

  public boolean back() {
    if (back.isEmpty()) return false;
    push(forward, current);
    current = back.removeLast();
    return true;
  }

  public boolean forward() {
    if (forward.isEmpty()) return false;
    push(back, current);
    current = forward.removeLast();
    return true;
  }

  public List<T> backEntries() {
    return List.copyOf(back);
  }

  public List<T> forwardEntries() {
    return List.copyOf(forward);
  }

  public void reset(T replacement) {
    current = Objects.requireNonNull(replacement, "replacement");
    back.clear();
    forward.clear();
  }

  private void restoreEntries(Deque<T> stack, List<? extends T> entries) {
    for (int index = 0; index < entries.size(); index++) {
      T entry = entries.get(index);
      if (entry != null) push(stack, entry);
    }
  }

  private void push(Deque<T> stack, T destination) {
    // The newest entry goes to the tail and overflow leaves from the head; with capacity 2 and
    // back holding a and b, pushing c leaves b and c.
    stack.addLast(destination);
    while (stack.size() > capacity) stack.removeFirst();
  }
}
