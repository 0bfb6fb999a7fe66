// Stand-in for the host platform (kd.bos form views): the view of an open page.
package kd.bos.form;

public interface IFormView {

    String getPageId();

    IFormView getMainView();

    FormShowParameter getFormShowParameter();

    /** The open page with this id, or null. */
    IFormView getView(String pageId);

    /** The open page with this id without running its plug-ins, or null. */
    IFormView getViewNoPlugin(String pageId);

    void showForm(FormShowParameter parameter);

    /** Sends the pending actions of another view to the client through this view. */
    void sendFormAction(IFormView view);
}
