/*
 * Sleeps one second on its own thread, then clears the list's timerRunning flag and asks it to
 * repaint.
 */
package lib;

public final class DelayedRepaintThread extends Thread {
   private List canvas;

   public DelayedRepaintThread(List canvas) {
      this.canvas = canvas;
   }

   public final void run() {
      try {
         Thread.sleep(1000L);
      } catch (Exception e) {
      }

      this.canvas.timerRunning = false;
      this.canvas.repaint();
   }
}
