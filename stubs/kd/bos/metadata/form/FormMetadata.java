// Stand-in for the host platform (kd.bos metadata): the runtime metadata of a form.
package kd.bos.metadata.form;

public class FormMetadata {

    private final String modelType;

    public FormMetadata(String modelType) {
        this.modelType = modelType;
    }

    /** The form's model, e.g. BillFormModel, BaseFormModel, ReportFormModel. */
    public String getModelType() {
        return modelType;
    }
}
