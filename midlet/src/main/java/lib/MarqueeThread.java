/*
 * Repaints the given list every 300 ms, for as long as its marqueeActive flag stays set.
 */
package lib;

public final class MarqueeThread extends Thread {
   private List list;

   public MarqueeThread(List list) {
      this.list = list;
   }

   public final void run() {
      while (this.list.marqueeActive) {
         this.list.repaint();
         try {
            Thread.sleep(300L);
         } catch (Exception e) {
         }
      }
   }
}
