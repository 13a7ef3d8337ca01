// Stand-in for the host's CodeRuleInfo: an entity's coding rule (prefix and serial length).
package kd.bos.coderule.api;

public class CodeRuleInfo {
    private final String prefix;
    private final int length;

    public CodeRuleInfo(String prefix, int length) {
        this.prefix = prefix;
        this.length = length;
    }

    public String getPrefix() { return prefix; }

    public int getLength() { return length; }
}
