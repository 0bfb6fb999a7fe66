// Stand-in for the host platform: a text in several languages, keyed by language (the current one from RequestContext).
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

public class LocaleString extends HashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public static LocaleString fromMap(Map<String, ?> map) {
        LocaleString localeString = new LocaleString();
        if (map != null) {
            map.forEach((lang, value) -> localeString.put(lang, value == null ? null : value.toString()));
        }
        return localeString;
    }

    private static String lang() {
        RequestContext context = RequestContext.get();
        return context == null || context.getLang() == null ? "zh_CN" : context.getLang();
    }

    /** Sets the text of one language. */
    public void setItem(String lang, String value) {
        put(lang, value);
    }

    @Override
    public String getLocaleValue() {
        String value = get(lang());
        return value != null ? value : get("zh_CN");
    }

    @Override
    public void setLocaleValue(String value) {
        put(lang(), value);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
