/*
 * Runs a caller's work inside a platform transaction handle that is closed by try-with-resources.
 * Each method catches any Throwable, logs it, marks the handle for rollback before it closes, and
 * rethrows. The two methods differ only in whether the handle comes from TX.required() or
 * TX.requiresNew().
 */
package kd.epm.eb.common.utils;

import java.util.function.Consumer;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 *
 * @Description 封装的平台工具类
 */
public class PlatUtil {
    public static Log log = LogFactory.getLog(PlatUtil.class);

    /**
     * 在当前事务（无则新建）中执行事务操作方法，出错时回滚
     * @param consumer 事务操作
     */
    public static void executeWithTX( Consumer<TXHandle> consumer)
    {
        try (TXHandle txHandle = TX.required()){

            try {
                consumer.accept(txHandle);
            }catch(Throwable t){
                log.error(t);
                txHandle.markRollback();
                // Rethrowing a Throwable here compiles without a throws clause because
                // Consumer.accept can only throw unchecked exceptions.
                throw t;
            }
        }
    }

    /**
     * 使用新的事务执行事务操作方法，出错时回滚
     * @param consumer 事务操作
     */
    public static void executeWithTXNew( Consumer<TXHandle> consumer) {
        try (TXHandle txHandle = TX.requiresNew()){

            try {
                consumer.accept(txHandle);
            }catch(Throwable t){
                log.error(t);
                txHandle.markRollback();
                throw t;
            }
        }
    }
}
