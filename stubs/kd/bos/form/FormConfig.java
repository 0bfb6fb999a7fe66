// Stand-in for the host platform (kd.bos forms): the runtime config of a form.
package kd.bos.form;

public class FormConfig {

    private final String entityTypeId;

    private final String bizAppNumber;

    public FormConfig(String entityTypeId, String bizAppNumber) {
        this.entityTypeId = entityTypeId;
        this.bizAppNumber = bizAppNumber;
    }

    /** The entity the form shows, or "empty" for a form without one. */
    public String getEntityTypeId() {
        return entityTypeId;
    }

    /** The number of the business app the form belongs to, or null. */
    public String getBizAppNumber() {
        return bizAppNumber;
    }
}
