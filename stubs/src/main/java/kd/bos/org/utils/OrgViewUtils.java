// Stand-in for the host's OrgViewUtils: long numbers of an org view ("a!b!c").
package kd.bos.org.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class OrgViewUtils {
    /** The long numbers of every superior of a long number: "a!b!c" gives "a", "a!b". */
    public static Collection<String> getAllSuperiorLongnumber(String longNumber) {
        List<String> list = new ArrayList<>();
        for (int end = longNumber.indexOf('!'); end >= 0; end = longNumber.indexOf('!', end + 1)) {
            list.add(longNumber.substring(0, end));
        }
        return list;
    }
}
