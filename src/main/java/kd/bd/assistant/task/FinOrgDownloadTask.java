/*
 * Scheduled task that runs BeBankHelper.downloadExecute and reports the outcome. The inner message
 * of the result is logged in every case. A non-empty left string is treated as an error: it is
 * logged and thrown as a KDException, which ends the current run.
 */
package kd.bd.assistant.task;

import java.util.Map;

import kd.bd.assistant.helper.BeBankHelper;
import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 金融机构下载任务
 */
public class FinOrgDownloadTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(FinOrgDownloadTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {

        Pair<String, Pair<Boolean, String>> result = BeBankHelper.downloadExecute();
        // A zero-length left string means no error, so the run ends normally after logging the
        // message.
        if (result.getLeft().length() < 1) {
            logger.info(result.getRight().getRight());
            return;
        }
        logger.info(result.getRight().getRight());

        logger.error(result.getLeft());
        // 抛出异常结束本次定时器
        throw new KDException(new ErrorCode("doExecute", result.getLeft()));
    }
}
