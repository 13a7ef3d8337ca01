// Stand-in for the host's FilterContainer: the filter panel of a list.
package kd.bos.filter;

import kd.bos.form.control.Control;

public class FilterContainer extends Control {
}
