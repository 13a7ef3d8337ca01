// Stand-in for the host's IOrgService: the org service the project asks ServiceFactory for.
package kd.bos.org.api;

import java.util.Map;
import java.util.Set;

public interface IOrgService {
    /** The company of each org that belongs to one ("id", "number", "name"), by org id. */
    Map<Long, Map<String, Object>> getCompanyOfOrg(long viewType, Set<Long> orgIds);
}
