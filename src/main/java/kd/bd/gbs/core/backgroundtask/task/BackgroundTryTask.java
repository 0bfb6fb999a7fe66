/*
 * Scheduled entry point of the retry engine. It reads the configured bill types and the global
 * settings, registers a TCC and an event retry strategy built from them, runs both, and logs the
 * elapsed milliseconds.
 */
package kd.bd.gbs.core.backgroundtask.task;

import java.util.List;
import java.util.Map;

import kd.bd.gbs.core.backgroundtask.business.BackgroundTaskServiceHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;

/**
 * 后台任务-重试引擎
 */
public class BackgroundTryTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(BackgroundTryTask.class);


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        long begin = System.currentTimeMillis();
        List<String> billTypeList = BackgroundTaskServiceHelper.getBillTypeByBackgroundTaskConfig();
        // With no configured bill types there is nothing to retry, so no strategy is registered or
        // run.
        if (billTypeList.isEmpty()) {
            return;
        }
        logger.info("后台任务重试引擎开始----------------------");

        // 1.查询所有的重试信息+最后执行时间
        // 2.判断是否需要重试
        // 3.是，重试，没有重试信息，生成一条重试信息
        // 4.批量保存重试信息
        DynamicObject globalConfig = BackgroundTaskServiceHelper.getGlobalBackgroundTaskConfig();

        // lastday is handed unchanged to each strategy's task query.
        int lastDay = globalConfig.getInt("lastday");
        int kdtxNum = globalConfig.getInt("kdtxnum");

        // kdtxnum becomes the backoff exponent offset of both strategies. Registering again
        // replaces the previous "tcc" and "evt" entries.
        RetryFactory.register("tcc", new TccRetryStrategy(billTypeList, lastDay, kdtxNum));
        RetryFactory.register("evt", new EvtRetryStrategy(billTypeList, lastDay, kdtxNum));

        // Returns only after both strategies finish, because runAll ends in a blocking forEach on
        // a parallel stream.
        RetryFactory.runAll();


        logger.info("后台任务重试引擎结束------------------------耗时：{}", System.currentTimeMillis() - begin);
    }





}
