// Stand-in for the host platform (kd.bos lists): what a view is asked to show for a list. A list opens
// in the host's list form; billFormId names the bill form its rows open in.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private String billFormId;

    private ListFilterParameter listFilterParameter;

    public ListShowParameter() {
        setFormId("bos_list");
    }

    public String getBillFormId() {
        return billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
