// Stand-in for the host platform (kd.bos forms): where and how a form is opened.
package kd.bos.form;

public class OpenStyle {

    private ShowType showType;

    private String targetKey;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }
}
