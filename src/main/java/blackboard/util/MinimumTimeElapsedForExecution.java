package blackboard.util;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class can be used to insure that there is a minimum number of milliseconds between executions.
 */
public class MinimumTimeElapsedForExecution<T, P> {
   
   /** Used to keep track of the last access for filter to know if enough time lapsed */
   private Map<T, Long> _lastAccessMap = new ConcurrentHashMap<>(16, 0.9f, 1);
   
   /** logic to run upon access. (it's the actual method call if enough time lapsed from last access) */
   private LogicToRun<T, P> _logicToRun;
   
   /** minimum number of milliseconds between executions for given object <T> to call <code>_logicToRun</code>*/
   private int _minimumLapseMillis;
   
   /** size to cleanup the {@link #_lastAccessMap}  */
   private int _cleanupThreshold;

   /**
    * Constructs this.
    * 
    * @param logicToRun that runs on execution of {@link #execute(Object, Object)}
    * @param minimumLapseMillis minimum number of milliseconds between executions
    * @param cleanupThreshold size to cleanup the <code>_lastAccessMap</code>
    */
   public MinimumTimeElapsedForExecution(LogicToRun<T, P> logicToRun, int minimumLapseMillis, int cleanupThreshold) {
      // These checks only run when assertions are enabled; otherwise zero or negative values are
      // accepted as given.
      assert minimumLapseMillis > 0;
      assert cleanupThreshold > 0;
      
      _logicToRun = logicToRun;
      _minimumLapseMillis = minimumLapseMillis;
      _cleanupThreshold = cleanupThreshold;
   }

   /**
    * Executes logic supplied in ctor if enough time lapsed since last call for provided <code>executedFor</code>.
    * 
    * @param executedFor object that execute (logic) is executed for
    * 
    * @return if executed logic
    */
   public boolean execute(T executedFor, P param) {
      if (enoughTimeLapsedFor(executedFor)) {
         _logicToRun.run(executedFor, param);
         return true;
      }
      return false;
   }
   
   /**
    * Tells if enough time lapsed since last access.
    * 
    * @return if enough time lapsed since last access
    */
   private boolean enoughTimeLapsedFor(T executedFor) {
      long now = System.currentTimeMillis();
      
      // The sweep starts only once the map holds more than the threshold, for example 101 entries
      // with a threshold of 100. It drops only entries whose window has already ended, so no key
      // that would still be refused is forgotten.
      if(_lastAccessMap.size() > _cleanupThreshold) {
         Iterator<Map.Entry<T, Long>> allMapValuesIt = _lastAccessMap.entrySet().iterator();
         while(allMapValuesIt.hasNext()) {
            Map.Entry<T, Long> entry = allMapValuesIt.next();
            // Strict < here pairs with >= below: an entry exactly at the window edge is kept, and
            // it still blocks.
            if(entry.getValue() + _minimumLapseMillis < now) {
               allMapValuesIt.remove();
            }
         }
      }
      
      Long lastEval = _lastAccessMap.get(executedFor);
      // With a 1000 ms minimum and a last run at 5000, a call at 6000 is refused and a call at
      // 6001 runs.
      if(null != lastEval && lastEval + _minimumLapseMillis >= now) {
         return false;
      }
      // The time is recorded before the logic runs, so a run that throws still blocks that key for
      // the full window.
      _lastAccessMap.put(executedFor, now);
      return true;
   }

   
   /**
    * Interface for the logic to run during {@link MinimumTimeElapsedForExecution#execute(Object, Object)}.
    * <p>
    * The method {@link #run(Object, Object)} will only run if enough time lapsed since last call for the same
    * <code>T</code>.
    */
   public interface LogicToRun<T, P> {
      void run(T p0, P p1);
   }
}
