/*
 * Maps a stored language code to a display label and switches the app's locale so string resources
 * resolve in that language. Both locale methods turn the code into a Locale the same way: any code
 * containing "TW" becomes Chinese with region TW, and any other code is used whole as the
 * language. They then set the JVM default locale and apply it to the context's resources.
 * attachBaseContext returns the localized context from the legacy path, for use where a base
 * context is attached.
 */
package com.syrerix.common.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import com.syrerix.common.config.Config;
import com.syrerix.v720.R;

import java.util.Locale;

public class LanguageLocaleManage {

    /**
     * Delegates entirely to updateResourcesLegacy, so the Honor/API-level branch there decides
     * whether the shared Resources are updated or only a new context is returned.
     */
    public static Context attachBaseContext(Context context, String language) {
        return updateResourcesLegacy(context, language);
    }

    public static String getLanguageName(Context context){
        // A missing preference reads as "system", which matches no case below and so yields the
        // resource string.
        String languageCode = SharedPreUtil.getString(context, "languageCode", "system");

        String name = "";
        switch (languageCode){
            // A Java switch tries every case label before default, whatever their order, so "en"
            // still returns the English label; any unlisted or unexpected code gets the localized
            // resource string.
            default:
                name = context.getString(R.string.NAX_text_306);
                break;
            case "en":
                // Each label pairs the language's own name with a Chinese name in full-width
                // parentheses.
                name = "English（英文）";
                break;
            case "zh":
                name = "简体中文（简体中文）";
                break;
            case "zh-rTW":
                name = "繁體中文（繁体中文）";
                break;
            case "ru":
                name = "Русский язык（俄语）";
                break;
            case "ko":
                name = "한국어（韩语）";
                break;
            case "ja":
                name = "日本語（日语）";
                break;
            case "es":
                name = "Español（西班牙语）";
                break;
            case "de":
                name = "Deutsch（德语）";
                break;
            case "vi":
                name = "Tiếng Việt（越南语）";
                break;
            case "it":
                name = "italiano（意大利语）";
                break;
            case "fr":
                name = "français（法语）";
                break;
            case "th":
                name = "ภาษาไทย（泰语）";
                break;
            case "pt":
                name = "Português（葡萄牙语）";
                break;
            case "pl":
                name = "Polski（波兰语）";
                break;
        }
        return name;
    }



    public static void updateResources(Context context, String language) {
        // "zh-rTW" contains "TW" and becomes zh_TW; "en" becomes a language-only Locale with no
        // region.
        Locale locale = language.contains("TW") ? new Locale("zh", "TW") : new Locale(language);
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        context = context.createConfigurationContext(configuration);
        // Unlike the legacy path, the change reaches callers only through the shared Resources and
        // the default Locale, since nothing is returned.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }


    private static Context updateResourcesLegacy(Context context, String language) {
        //适配语言区域
        Locale locale;
        // The check is a substring test on a non-null language, so any code containing "TW"
        // selects zh_TW.
        if (language.contains("TW")){ // 繁体特殊处理
           locale = new Locale("zh","TW");
        }else {
           locale = new Locale(language);
        }
        Locale.setDefault(locale);

        //创建Configuration,获取res配置并修改
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        // The locale is written into the configuration before either branch, so both branches
        // start from it.
        configuration.locale = locale;


        //荣耀系统新API写法（实时生效）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && Config.isBrandDevice("honor")) {
            // On API 35 and above for Honor devices, a copy of the configuration yields a new
            // context and updateConfiguration is not called on the shared Resources.
            Configuration tempConfiguration = new Configuration(configuration);
            tempConfiguration.setLocale(locale);
            return context.createConfigurationContext(tempConfiguration);
        }

        //updateConfiguration
        Context localizedContext = context.createConfigurationContext(configuration);
        // On every other device the context is created first and the shared Resources are then
        // updated with the same configuration, so both carry the new locale.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        return localizedContext;
    }
}
