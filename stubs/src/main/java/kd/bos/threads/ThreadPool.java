// Stand-in for the host's ThreadPool: a task runs at once, in the request context it is given.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public class ThreadPool {
    public <T> Future<T> submit(Callable<T> task, RequestContext context) {
        CompletableFuture<T> f = new CompletableFuture<>();
        RequestContext caller = RequestContext.get();
        RequestContext.set(context);
        try {
            f.complete(task.call());
        } catch (Exception e) {
            f.completeExceptionally(e);
        } finally {
            RequestContext.set(caller);
        }
        return f;
    }
}
