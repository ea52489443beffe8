/*
 * Logs messages through a platform Log, putting the calling method and line in front of each one
 * and the milliseconds measured by a stack-based stopwatch after it. startWatch opens a timed
 * span. warn, info, debug and the message form of error report the time since the previous
 * checkpoint and then set a new one. infoEnd and debugEnd report the time since the span opened
 * and close it. Subclasses decide where the stopwatch lives: one per logger instance, or one per
 * thread shared by all thread-bound loggers.
 */
package kd.epm.eb.common.log;

import com.google.common.base.Ticker;

import java.util.Stack;
import java.util.concurrent.TimeUnit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 带有 {@link WatchLogger} 记录执行时间的 {@link Log}
 */
@Deprecated
public abstract class WatchLogger{

    private  Log log;

    public WatchLogger(Class<?> clazz){
        log = LogFactory.getLog(clazz);
    }

    /**
     * Opens a span. Spans nest, and each end call closes the innermost open one.
     */
    public void startWatch(){
        getStopwatch().start(true);
    }

    public void resetWatch(){
        getStopwatch().resetWatch();
    }

    /**
     * <p>由子类提供计时器实例</p>
     */
    protected abstract FragmentStopwatch getStopwatch();


    /**
     * Checkpoint logging: the message carries the time since the last checkpoint, then the current
     * time becomes the new checkpoint.
     */
    public void warn(String msg){
        msg = addWatchTime(msg, false);
        log.warn(msg);
        getStopwatch().start(false);
    }

    public void info(String msg){
        msg = addWatchTime(msg, false);
        log.info(msg);
        getStopwatch().start(false);

    }
    public void debug(String msg){
        msg = addWatchTime(msg, false);
        log.debug(msg);
        getStopwatch().start(false);
    }
    /**
     * Closes the innermost span with its total time and sets no new checkpoint, so the next
     * message measures from the checkpoint that was on top before startWatch.
     */
    public void infoEnd(String msg){
        msg = addWatchTime(msg, true);
        log.info(msg);
    }
    public void debugEnd(String msg){
        msg = addWatchTime(msg, true);
        log.debug(msg);
    }

    private String addWatchTime(String msg, boolean isEnd){
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        StringBuilder sb  = new StringBuilder(100);
        if(stackTrace[4].getClassName().contains(".bcm.")){
            String superClassName = getSuperClassName(stackTrace[4]);
            sb.append(superClassName).append('.').append(stackTrace[4].getMethodName())
                    .append("[").append(stackTrace[4].getLineNumber() - 1).append("]");
        }
        sb.append(".").append(stackTrace[3].getMethodName())
                .append("()[").append(stackTrace[3].getLineNumber() - 1).append("]")
                .append(msg);
        sb.append("--bcm--").append(getStopwatch().elapsed(TimeUnit.MILLISECONDS, isEnd)).append("ms ----");
        return sb.toString();
    }

    /**
     * Returns the text after the last dot, so "a.b.Foo" gives "Foo". Nested classes keep their $
     * part because getClassName returns the binary name.
     */
    private String getSuperClassName(StackTraceElement s){
        String[] packs = s.getClassName().split("\\.");
        return packs[packs.length - 1];
    }

    public void error(String msg){
        msg = addWatchTime(msg, false);
        log.error(msg);
        getStopwatch().start(false);
    }


    /**
     * These two overloads log without timing and leave the stopwatch untouched.
     */
    public void error(Throwable e){
        log.error(e);
    }

    public void error(String msg, Throwable e){
        log.error(msg, e);
    }

    public boolean isDebugEnabled() {
        return log.isDebugEnabled();
    }


    static public class WatchLoggerNew extends WatchLogger{

        /**
         * Owned by this logger instance, so every thread using the instance pushes onto and pops
         * from the same stacks.
         */
        private FragmentStopwatch watch = FragmentStopwatch.createUnstarted();

        public WatchLoggerNew(Class<?> clazz) {
            super(clazz);
        }

        @Override
        protected FragmentStopwatch getStopwatch() {
            return watch;
        }

    }

    static public class WatchLoggerSyncro extends WatchLogger{

        /**
         * Static, so all WatchLoggerSyncro instances on one thread share one stopwatch, and a span
         * opened through one logger can be closed through another.
         */
        private static ThreadLocal<FragmentStopwatch> localStopwatches = new ThreadLocal<FragmentStopwatch>(){
            @Override
            protected FragmentStopwatch initialValue() {
                return FragmentStopwatch.createUnstarted();
            }
        };

        public WatchLoggerSyncro(Class<?> clazz) {
            super(clazz);
        }

        @Override
        protected FragmentStopwatch getStopwatch() {
            return localStopwatches.get();
        }

    }

    /**
     * 创建带有{@link WatchLogger <code>WatchLogger</code>}的实例化Log
     */
    static public WatchLogger getInstanceLog(boolean isSyncro, Class<?> clazz){
        return isSyncro? new WatchLoggerSyncro(clazz) : new WatchLoggerNew(clazz);
    }


    /**
     * 分段计时器
     *
     * <p>start()> elapsed() > start()
     */
    private static class FragmentStopwatch{
        /**
         * Checkpoint times. The top entry is what the next ordinary message measures from.
         */
        private Stack<Long> watchTimeStack = new Stack<>();
        /**
         * Start time of each open span, with the innermost on top.
         */
        private Stack<Long> startStack = new Stack<>();
        /**
         * For each open span, the checkpoint that was on top when it opened, or its own start if
         * there was none. Ending the span unwinds the checkpoints back to this value.
         */
        private Stack<Long> preEndTimeStack = new Stack<>();
        private static final Ticker ticker = Ticker.systemTicker();

        protected void start(boolean isStartWatch){
            long time = ticker.read();
            if(isStartWatch){
                startStack.push(time);
                preEndTimeStack.push(watchTimeStack.isEmpty() ? time : watchTimeStack.peek());
            }
            watchTimeStack.push(time);
        }

        /**
         * Ticker readings are in nanoseconds. With no open span, calculateTime returns a fresh
         * reading, so the result is about zero.
         */
        protected long elapsed(TimeUnit unit, boolean isEnd){
            return unit.convert(ticker.read() - calculateTime(isEnd), TimeUnit.NANOSECONDS);
        }

        /**
         * Example: startWatch at 100, info at 130 (measures 30, checkpoint 130), info at 150
         * (measures 20, checkpoint 150), infoEnd at 200. The end pops start 100 and saved 100,
         * pops 150 while unwinding until the stack is empty, and reports 100 ms.
         */
        synchronized long calculateTime(boolean isEnd) {
            if(startStack.isEmpty() || watchTimeStack.isEmpty()){
                return ticker.read();
            }
            long startTime = startStack.peek();
            long watchTime = watchTimeStack.peek();
            if(isEnd){
                startStack.pop();
            }
            //栈顶计时点即为起始点
            if(startTime == watchTime){
                if(isEnd && !preEndTimeStack.isEmpty()){
                    preEndTimeStack.pop();
                }
                return watchTimeStack.pop();
            }
            // An end measures from the span start. Any other call consumes the top checkpoint and
            // measures from it.
            long time = isEnd ? startTime : watchTimeStack.pop();
            if(isEnd && !preEndTimeStack.isEmpty()){
                //结束之后再后退
                long presTime = preEndTimeStack.pop();
                // Stops with the saved checkpoint left in place. Example: an outer span with
                // checkpoint 120 and an inner span opened at 130 and ended at 160 reports 30 and
                // leaves 120 for the outer span's next message.
                while(!watchTimeStack.isEmpty()){
                    long temp = watchTimeStack.peek();
                    if(presTime == temp){
                        return time;
                    }
                    watchTimeStack.pop();
                }
            }
            return time;
        }

        void resetWatch(){
            watchTimeStack.clear();
            startStack.clear();
        }

        private static FragmentStopwatch createUnstarted() {
            return new FragmentStopwatch();
        }
    }

}
