// Stand-in for the host platform (kd.bos form views): a plain open page. It draws nothing; it records the
// forms it was asked to show and the views whose actions it sent. Open pages are kept by page id as the
// host's session does; the host's part (a test) creates them and reads what they recorded.
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FormView implements IFormView {

    private static final Map<String, IFormView> PAGES = new ConcurrentHashMap<>();

    private final String pageId;

    private final IFormView mainView;

    private final FormShowParameter formShowParameter;

    private final List<FormShowParameter> shownForms = new ArrayList<>();

    private final List<IFormView> sentActions = new ArrayList<>();

    /** Opens a page: it is known by its page id from then on. */
    public FormView(String pageId, IFormView mainView, FormShowParameter formShowParameter) {
        this.pageId = pageId;
        this.mainView = mainView;
        this.formShowParameter = formShowParameter;
        PAGES.put(pageId, this);
    }

    /** Closes every open page. */
    public static void closeAll() {
        PAGES.clear();
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public IFormView getMainView() {
        return mainView;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IFormView getView(String pageId) {
        return pageId == null ? null : PAGES.get(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    @Override
    public void sendFormAction(IFormView view) {
        sentActions.add(view);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<IFormView> getSentActions() {
        return sentActions;
    }
}
