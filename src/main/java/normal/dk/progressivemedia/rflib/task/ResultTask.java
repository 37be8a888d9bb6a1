/*
 * LoadTask that also carries a single result object through setValue and getValue.
 */
package normal.dk.progressivemedia.rflib.task;

public final class ResultTask extends LoadTask {
   private Object value;

   public final Object getValue() {
      return this.value;
   }

   public final void setValue(Object v) {
      this.value = v;
   }
}
