// Stand-in for the host's ILogService: the application log.
package kd.bos.log.api;

public interface ILogService {
    void addLog(AppLogInfo info);
}
