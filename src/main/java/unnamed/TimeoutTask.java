package unnamed;

import java.util.TimerTask;

/**
 * Kind 2 aborts the worker's fetch connection; kind 3 ends the request that got no answer.
 */
final class TimeoutTask extends TimerTask {
  private final HttpWorker worker;
  private final int kind;

  TimeoutTask(final HttpWorker worker, final int kind) {
    this.worker = worker;
    this.kind = kind;
  }

  /**
   * Runs on the Timer's thread; any kind but 2 or 3 does nothing.
   */
  public final void run() {
    if (this.kind == 2) {
      this.worker.closeFetch();
    }
    else if (this.kind == 3) {
      this.worker.finishRequest();
    }
  }
}
