// Stand-in for the host's TemplateTreePlugin: the base of tree-and-list templates of group base data.
package kd.bos.form.plugin;

import kd.bos.list.plugin.StandardTreeListPlugin;

public class TemplateTreePlugin extends StandardTreeListPlugin {
}
