/*
 * Logs a client-side problem and fans it out as one InstrumentWarning to every registered
 * listener. Listeners are held in an Eclipse ListenerList, which by default ignores an add of an
 * equal listener already present. notifyClientProblem fills a single warning with the title and
 * message, then hands the same object to each listener in turn.
 */
package com.jalrivio.ruskin.core.logger;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.core.InstrumentWarning;
import com.jalrivio.ruskin.core.InstrumentWarningListener;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.util.SafeRunnable;

public class InstrumentWarningHandler {

   private ListenerList listenerList = new ListenerList();

   private Logger debugLogger = Log4JLogger.getClientLogger();

   public void notifyClientProblem(final String title, final String message) {

      debugLogger.warn("Failed: " + message);

      final InstrumentWarning p = new InstrumentWarning();
      p.title = title;
      p.message = message;

      for (Object l : getWarningListeners().getListeners()) {

         final InstrumentWarningListener listener = (InstrumentWarningListener) l;
         // SafeRunnable handles an exception thrown by one listener, so the remaining listeners
         // are still called.
         SafeRunnable.run(new SafeRunnable() {
            public void run() {
               listener.instrumentWarning(p);
            }
         });
      }
   }

   private ListenerList getWarningListeners() {
      return listenerList;
   }

   public void addInstrumentWarningListener(InstrumentWarningListener l) {
      getWarningListeners().add(l);
   }

   public void removeInstrumentWarningListener(InstrumentWarningListener l) {
      getWarningListeners().remove(l);
   }

}
