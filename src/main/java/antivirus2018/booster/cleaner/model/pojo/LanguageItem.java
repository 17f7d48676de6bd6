/*
 * Immutable pair of a language's display name and short code, set once in the constructor and read
 * back only through the two getters.
 */
package antivirus2018.booster.cleaner.model.pojo;

public class LanguageItem {
    private String languageName;
    private String shortName;

    public LanguageItem(String languageName, String shortName) {
        this.languageName = languageName;
        this.shortName = shortName;
    }

    public String getLanguageName() {
        return languageName;
    }

    public String getShortName() {
        return shortName;
    }

}
