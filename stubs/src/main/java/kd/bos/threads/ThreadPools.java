// Stand-in for the host's ThreadPools: the work runs at once on the caller's thread, so a job's result is complete
// when the runner prints it.
package kd.bos.threads;

public class ThreadPools {
    public static void executeOnce(String name, Runnable task) { task.run(); }

    public static ThreadPool newFixedThreadPool(String name, int size) { return new ThreadPool(); }
}
