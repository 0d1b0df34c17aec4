package unnamed;

import java.util.TimerTask;

/**
 * On each run, flushes the owner's counters when any are pending, checks timeouts and asks for a
 * repaint.
 */
final class PeriodicTask extends TimerTask {
  private final Client owner;

  PeriodicTask(final Client owner) {
    this.owner = owner;
  }

  public final void run() {
    if (Client.pendingCount > 0) {
      this.owner.flushCounters();
    }
    this.owner.checkTimeouts();
    this.owner.scheduleRepaint(Integer.MAX_VALUE);
  }
}
