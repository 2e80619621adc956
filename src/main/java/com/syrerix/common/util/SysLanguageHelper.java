/*
 * Works out the app's effective language and the device's time-zone offset, then turns the
 * language into agreement and policy page addresses or display labels. The language comes from a
 * "languageCode" preference, where "system" means the device language reported by Utils, with
 * Chinese split into simplified and traditional by region and script. Each address getter fills
 * its own table on first use, calls getLanguageCode, and appends that code's entry, or the "en"
 * entry when the code has none. The label and locale-tag methods read the same preference but
 * match on the raw saved value, not on getLanguageCode's result.
 */
package com.syrerix.common.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.syrerix.v720.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class SysLanguageHelper {
    /**
     * These tables stay null until the matching getter first runs, then are kept for the life of
     * this instance. The two cloud tables take several aliases for each Chinese variant; the
     * others key traditional Chinese only as "zh-Hant".
     */
    private Map<String, String> cloudServiceAgreementLangs;
    private Map<String, String> cloudUserAgreementLangs;
    private Map<String, String> privacyLangs;
    private Map<String, String> signinLangs;
    private Map<String, String> userProtocolLangs;

    private void initCloudServiceAgreementLangs() {
        cloudServiceAgreementLangs = new HashMap<String, String>();
        // "zh-Hans", "zh" and "zh-CN" share one entry, and the three traditional aliases below
        // share another, so any of these codes reaches the same page.
        cloudServiceAgreementLangs.put("zh-Hans", "588a3534c023b51ff03a653238a61386");
        cloudServiceAgreementLangs.put("zh", "588a3534c023b51ff03a653238a61386");
        cloudServiceAgreementLangs.put("zh-CN", "588a3534c023b51ff03a653238a61386");
        cloudServiceAgreementLangs.put("en", "ee794a688f34d189c033425bd5d5f056");
        cloudServiceAgreementLangs.put("de", "2f7fed3b10adfdc2b56300d85996e547");
        cloudServiceAgreementLangs.put("es", "ed107056999f92b1ca32c0c71cda0dcd");
        cloudServiceAgreementLangs.put("pt", "36152f99d5e5f29fc633ad4410e4c413");
        cloudServiceAgreementLangs.put("ja", "7baf00dbe7898b7d2b91c472eeadd2a2");
        cloudServiceAgreementLangs.put("ko", "e0a31d97b3a5b4aff0ae040ccb18a4a7");
        cloudServiceAgreementLangs.put("ru", "dceaf6aa9324f46181ffa2cff7babbcc");
        cloudServiceAgreementLangs.put("th", "19e5f62714e65bd63f8a6af5fff56a1e");
        cloudServiceAgreementLangs.put("zh-TW", "ccf493acf497dffd2a069b8e7473ee81");
        cloudServiceAgreementLangs.put("zh-HK", "ccf493acf497dffd2a069b8e7473ee81");
        cloudServiceAgreementLangs.put("zh-Hant", "ccf493acf497dffd2a069b8e7473ee81");
    }

    private void initCloudUserAgreementLangs() {
        cloudUserAgreementLangs = new HashMap<String, String>();
        cloudUserAgreementLangs.put("zh-Hans", "b0cb77cd531341a86c39e565fa43cbb5");
        cloudUserAgreementLangs.put("zh", "b0cb77cd531341a86c39e565fa43cbb5");
        cloudUserAgreementLangs.put("zh-CN", "b0cb77cd531341a86c39e565fa43cbb5");
        cloudUserAgreementLangs.put("en", "5661c7772f5b492808c654e7a188712a");
        cloudUserAgreementLangs.put("de", "a686831967df04dfc3fe739bc7fe6e8f");
        cloudUserAgreementLangs.put("es", "6d1de148e63f68c8c84db878264bed1b");
        cloudUserAgreementLangs.put("pt", "432d8a38df66cd9b905f6735c23fbc28");
        cloudUserAgreementLangs.put("ja", "e4857c4cfdac8adfb2e0fa5ead44207d");
        cloudUserAgreementLangs.put("ko", "f81fb8f1385acf6f3825c701e6462bf7");
        cloudUserAgreementLangs.put("ru", "9655778c29e950b0b62fafe583535056");
        cloudUserAgreementLangs.put("th", "4ea54cbdce10c33db1f185c11eb05779");
        cloudUserAgreementLangs.put("zh-TW", "261f7ff75ab6bcf8e96dfd3242622637");
        cloudUserAgreementLangs.put("zh-HK", "261f7ff75ab6bcf8e96dfd3242622637");
        cloudUserAgreementLangs.put("zh-Hant", "261f7ff75ab6bcf8e96dfd3242622637");
    }

    private void initPrivacyLangs() {
        privacyLangs = new HashMap<String, String>();
        // There is no "ko" entry here or in the user-protocol table, so a Korean code gets the
        // "en" page from getPrivacyProtocol and getUserProtocol.
        privacyLangs.put("zh", "privacy");
        privacyLangs.put("ja", "jaPrivacy");
        privacyLangs.put("th", "thPrivacy");
        privacyLangs.put("pt", "ptPrivacy");
        privacyLangs.put("es", "esPrivacy");
        privacyLangs.put("de", "dePrivacy");
        privacyLangs.put("zh-Hant", "zhHantPrivacy");
        privacyLangs.put("en", "enPrivacy");
        privacyLangs.put("ru", "ruPrivacy");
    }

    private void initSigninLangs() {
        signinLangs = new HashMap<String, String>();
        // Only "zh" and "zh-Hant" cover Chinese here. A saved alias such as "zh-CN" is passed
        // through unchanged by getLanguageCode and so falls back to "en".
        signinLangs.put("zh", "dfca0142a8e158edc6777c8fa5c37103");
        signinLangs.put("en", "b9a241162a43697ae034b1b0f12575e3");
        signinLangs.put("de", "297e457efb7f64a69c81271475af0f11");
        signinLangs.put("es", "c1c8769460b1244c9a42d64390628327");
        signinLangs.put("pt", "02b615ded3ae2ce3644cbf6e0c9a58a6");
        signinLangs.put("ja", "a9b2ff87f6f4c8163c9b3cef2895b459");
        signinLangs.put("ko", "9e8d6b16f50a39638d3ea9eda58b2918");
        signinLangs.put("ru", "4aef928bfa0e56f286df01de1eb4dc9f");
        signinLangs.put("th", "c3a9ff4ddaef904c3d9c4782f5dbadd1");
        signinLangs.put("zh-Hant", "d98b9ca7a41b1384008971c82f9f2a36");
    }

    private void initUserLangs() {
        userProtocolLangs = new HashMap<String, String>();
        userProtocolLangs.put("zh", "userProtocol");
        userProtocolLangs.put("ja", "jaUserProtocol");
        userProtocolLangs.put("th", "thUserProtocol");
        userProtocolLangs.put("pt", "ptUserProtocol");
        userProtocolLangs.put("es", "esUserProtocol");
        userProtocolLangs.put("de", "deUserProtocol");
        userProtocolLangs.put("zh-Hant", "zhHantUserProtocol");
        userProtocolLangs.put("en", "enUserProtocol");
        userProtocolLangs.put("ru", "ruUserProtocol");
    }

    public String getCloudServiceAgreement() {
        if (cloudServiceAgreementLangs == null) {
            initCloudServiceAgreementLangs();
        }
        // For example, device language "zh" with region "TW" and the preference left at "system"
        // gives "zh-Hant", which picks the traditional entry; "fr" is absent and gets the "en"
        // entry.
        String code = getLanguageCode();
        // containsKey is checked first because string concatenation would otherwise append the
        // text "null" for a missing code.
        return "https://portal.example/sign_in_Privacy_policy?id=" + (cloudServiceAgreementLangs.containsKey(code) ? cloudServiceAgreementLangs.get(code) : cloudServiceAgreementLangs.get("en"));
    }

    public String getCloudUserAgreement() {
        if (cloudUserAgreementLangs == null) {
            initCloudUserAgreementLangs();
        }
        String code = getLanguageCode();
        return "https://portal.example/sign_in_Privacy_policy?id=" + (cloudUserAgreementLangs.containsKey(code) ? cloudUserAgreementLangs.get(code) : cloudUserAgreementLangs.get("en"));
    }

    public String getGmtTimeZone() {
        Locale locale = Locale.US;
        // getOffset includes daylight saving at the current instant; dividing the milliseconds by
        // 60000 gives whole minutes east of UTC, negative to the west.
        int offsetFromUtc = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        // Integer division truncates toward zero and the minutes use the absolute remainder, so
        // -210 gives hours -3 and minutes 30, printed "GMT-03:30", while +330 gives "GMT+05:30".
        int hours = offsetFromUtc / 60;
        int minutes = Math.abs(offsetFromUtc % 60);
        Object[] objects = new Object[2];
        objects[0] = hours;
        objects[1] = minutes;
         // "%+03d" always prints a sign and pads to two digits after it; Locale.US keeps the
         // digits ASCII whatever the device locale is.
         return String.format(locale, "GMT%+03d:%02d", objects);
    }

    /**
     * A saved "languageCode" other than "system" wins. A saved value containing "rTW" maps to
     * "zh-Hant". Under "system", a Chinese device language with a region of TW or a script of Hant
     * also maps to "zh-Hant".
     */
    public String getLanguageCode() {
        String code = Utils.getSysLanguage();
        String savedCode = SharedPreUtil.getString("languageCode", "system");
        if (savedCode.equals("system")) {
            // isZhHant does not look at "Hans", so a "zh" device with script Hans and region TW
            // still lands on "zh-Hant" here.
            if (!"zh".equals(code) || !isZhHant()) {
                return code;
            }
        } else if (!savedCode.contains("rTW")) {
            return savedCode;
        }
        return "zh-Hant";
    }

    public String getLanguageNameFromSystemLanguages() {
        String code = Utils.getSysLanguage();
        String savedCode = SharedPreUtil.getString("languageCode", "system");
        if (!savedCode.equals("system")) {
            code = savedCode;
        }
        code.hashCode();
        // The switch works on the raw code, so a saved "zh-rTW" is matched literally. Any unlisted
        // code, "en" and "ko" included, drops to the English label after the switch.
        switch (code) {
            case "zh-rTW":
                return "繁体中文";
            case "zh":
                String script = Utils.getSysLanguageScript();
                String country = Utils.getSysCountry();
                // Script "Hans" forces the simplified label even with region TW. Otherwise region
                // TW or script Hant gives the traditional label, and anything else gives the
                // simplified one.
                return !(script.equals("Hans") ? false : "TW".equals(country) || "Hant".equals(script)) ? "简体中文" : "繁体中文";
            case "de":
                return "德文";
            case "es":
                return "西班牙文";
            case "th":
                return "泰文";
            case "ja":
                return "日文";
            case "ru":
                return "俄文";
            case "pt":
                return "葡萄牙文";
        }
        return "英文";
    }

    public String getPrivacyProtocol() {
        if (privacyLangs == null) {
            initPrivacyLangs();
        }
        String code = getLanguageCode();
        return "https://portal.example/user_agreement/#/" + (privacyLangs.containsKey(code) ? privacyLangs.get(code) : privacyLangs.get("en"));
    }

    public String getSignInRules() {
        if (signinLangs == null) {
            initSigninLangs();
        }
        String code = getLanguageCode();
        return "https://portal.example/sign_in_Privacy_policy/?id=" + (signinLangs.containsKey(code) ? signinLangs.get(code) : signinLangs.get("en"));
    }

    public String getSysLanguage(String dev) {
        // A null or empty separator becomes "-", so getSysLanguage(null) gives the same result as
        // getSysLanguageLineThrough.
        if (TextUtils.isEmpty(dev)) {
            dev = "-";
        }
        return Utils.getSysLanguage() + dev + Utils.getSysCountry();
    }

    public String getSysLanguageLineThrough() {
        return Utils.getSysLanguage() + "-" + Utils.getSysCountry();
    }

    public String getSysLanguageUnderline() {
        String localeTag;
        // Chinese follows the same Hans-first rule as the label method, and any unlisted code,
        // "en" included, yields "en_GB". This list also covers fr, it, ko, pl and vi, which the
        // label method reports as English.
        String code = Utils.getSysLanguage();
        String savedCode = SharedPreUtil.getString("languageCode", "system");
        if (!savedCode.equals("system")) {
            code = savedCode;
        }
        code.hashCode();
        switch (code) {
            case "zh":
                String sysCountry = Utils.getSysCountry();
                String sysLanguageScript = Utils.getSysLanguageScript();
                if (sysLanguageScript.equals("Hans") || !("TW".equals(sysCountry) || "Hant".equals(sysLanguageScript))) {
                    localeTag = "zh_CN";
                    break;
                } else {
                    localeTag = "zh_TW";
                    break;
                }
            case "zh-rTW":
                localeTag = "zh_TW";
                break;
            case "de":
                localeTag = "de_DE";
                break;
            case "th":
                localeTag = "th_TH";
                break;
            case "es":
                localeTag = "es_ES";
                break;
            case "fr":
                localeTag = "fr_FR";
                break;
            case "it":
                localeTag = "it_IT";
                break;
            case "ko":
                localeTag = "ko_KR";
                break;
            case "ja":
                localeTag = "ja_JP";
                break;
            case "pl":
                localeTag = "pl_PL";
                break;
            case "ru":
                localeTag = "ru_RU";
                break;
            case "pt":
                localeTag = "pt_PT";
                break;
            case "vi":
                localeTag = "vi_VN";
                break;
            case "en":
            default:
                localeTag = "en_GB";
                break;
        }
        return localeTag;
    }

    public int getTimeZone() {
        Log.i("TimeZone", Calendar.getInstance().getTimeZone().getID());
        Calendar cal = Calendar.getInstance();
        // The offset includes daylight saving, and integer division drops partial hours toward
        // zero: UTC+5:30 returns 5, UTC-3:30 returns -3, and US Eastern in summer returns -4,
        // which goes to the default branch.
        int offset = TimeZone.getDefault().getOffset(cal.getTimeInMillis());
        int utcOffsetHours = offset / 3600000;
        switch (utcOffsetHours) {
            case -5:
                // 美国东部标准时间
                Log.d("TimeZone", "西五区 (美国东部标准时间)");
                break;
            case 0:
                // 格林尼治标准时间
                Log.d("TimeZone", "零时区 (格林尼治标准时间)");
                break;
            case 8:
                // 北京标准时间
                Log.d("TimeZone", "东八区 (中国标准时间)");
                break;
            case 9:
                // 日本标准时间
                Log.d("TimeZone", "东九区 (日本标准时间)");
                break;
            default:
                Log.d("TimeZone", "其他时区，UTC偏移: " + utcOffsetHours + " 小时");
                break;
        }
        return utcOffsetHours;
    }

    public String getUserProtocol() {
        if (userProtocolLangs == null) {
            initUserLangs();
        }
        String code = getLanguageCode();
        return "https://portal.example/user_agreement/#/" + (userProtocolLangs.containsKey(code) ? userProtocolLangs.get(code) : userProtocolLangs.get("en"));
    }

    public boolean inChina() {
        // Both device language "zh" and country "CN" are required; the saved language preference
        // is ignored.
        return Utils.getSysLanguage().equals("zh") && Utils.getSysCountry().equals("CN");
    }

    public boolean inChina(Context context) {
        // The answer comes from the build's string resource, not from the device locale, and is
        // true only when it equals "china".
        return TextUtils.equals(context.getString(R.string.current_package_type), "china");
    }

    public boolean isZhHant() {
        // Only region and script are checked, not the language, so getLanguageCode tests for "zh"
        // before calling this.
        String region = Utils.getSysCountry();
        String hant = Utils.getSysLanguageScript();
        return "TW".equals(region) || "Hant".equals(hant);
    }
}
