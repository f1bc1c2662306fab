public final class DelayedRepaintThread extends Thread {
   private ChoiceListCanvas canvas;

   public DelayedRepaintThread(ChoiceListCanvas canvas) {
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
