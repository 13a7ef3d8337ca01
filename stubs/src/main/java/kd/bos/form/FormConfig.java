// Stand-in for the host's FormConfig: the configuration of an entity's list form.
package kd.bos.form;

public class FormConfig {
    private final String f7ListFormId;

    public FormConfig(String f7ListFormId) {
        this.f7ListFormId = f7ListFormId;
    }

    public String getF7ListFormId() { return f7ListFormId; }
}
