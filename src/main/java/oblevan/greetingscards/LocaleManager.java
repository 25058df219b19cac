package oblevan.greetingscards;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Stores the language picked in LanguageActivity and applies it to a context.
 */
public class LocaleManager {

    private static final String PREFERENCES = "locale";
    private static final String LANGUAGE_KEY = "language";

    /**
     * Applies the stored language, or leaves the context as it is when none was picked.
     */
    public static Context setLocale(Context context) {
        String language = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(LANGUAGE_KEY, null);
        if (language == null)
            return context;
        return updateResources(context, language);
    }

    public static Context setNewLocale(Context context, String language) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
        // commit() writes at once: LanguageActivity ends the process right after this call.
        editor.putString(LANGUAGE_KEY, language).commit();
        return updateResources(context, language);
    }

    private static Context updateResources(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }
}
