// Stand-in for the host platform (kd.bos app metadata): a menu of a business app, which opens one form.
package kd.bos.entity;

public class AppMenuInfo {

    private final String id;

    private final String formId;

    public AppMenuInfo(String id, String formId) {
        this.id = id;
        this.formId = formId;
    }

    public String getId() {
        return id;
    }

    /** The number of the form the menu opens. */
    public String getFormId() {
        return formId;
    }
}
