// Stand-in for the host's StyleCss: the size of a shown form.
package kd.bos.form;

public class StyleCss {
    private String width;
    private String height;

    public void setWidth(String width) { this.width = width; }

    public void setHeight(String height) { this.height = height; }
}
