// Stand-in for the host's AbstractTask: a scheduled task; the runner's "task" command runs its execute.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;
}
