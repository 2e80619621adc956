/*
 * Picks the localized product-name entry from a JSON string keyed by language and turns it into a
 * ProductNameBean. The language key comes from the device language code, with Chinese split into
 * simplified and traditional by script and country. A missing entry falls back to "productNameEn",
 * and an empty result falls back to the bean's raw product name or to null. Callers reach it
 * through a lazily created shared instance.
 */
package com.syrerix.common.util;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.syrerix.bean.CloudPackageBean;
import com.syrerix.bean.ProductNameBean;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductInfoUtil {

    private static ProductInfoUtil instance;

    public static ProductInfoUtil Build() {
        if (instance == null) {
            instance = new ProductInfoUtil();
        }
        return instance;
    }


    /**
     * The input must be a JSON object whose values under keys such as "productNameEn" are
     * themselves objects; the chosen object's JSON text is returned, not a plain name. Invalid
     * JSON or any other exception yields "".
     */
    private String getProductLanguage(String productName) {
        String language = "";
        SysLanguageHelper helper = new SysLanguageHelper();
        String languageCode = helper.getLanguageCode();
        //语言脚本  语言变体
        String sysLanguageScript = Utils.getSysLanguageScript();
        String sysCountry = Utils.getSysCountry();
        try {
            JSONObject jsonObject = new JSONObject(productName);
            // Example: code "ja" with {"productNameEn":{...},"productNameJp":{...}} returns the
            // "productNameJp" object's text. A code with no case, such as "it", leaves the result
            // empty for the English fallback below.
            switch (languageCode) {
                case "zh-Hant":
                    language = getProductNameLanguage("productNameTw", jsonObject);
                    break;

                case "zh":
                    // Script "Hans" wins over country, so a simplified script in region TW still
                    // gets "productNameZh"; with no recognised script or country the default is
                    // also "productNameZh".
                    if (sysLanguageScript.equals("Hans")) {
                        language = getProductNameLanguage("productNameZh", jsonObject);
                    } else if ("TW".equals(sysCountry) || "Hant".equals(sysLanguageScript)) { //繁体中文
                        language = getProductNameLanguage("productNameTw", jsonObject);
                    } else {
                        language = getProductNameLanguage("productNameZh", jsonObject);
                    }
                    break;
                case "en":
                    language = getProductNameLanguage("productNameEn", jsonObject);
                    break;
                case "ja":
                    language = getProductNameLanguage("productNameJp", jsonObject);
                    break;
                case "de":
                    language = getProductNameLanguage("productNameDe", jsonObject);
                    break;
                case "th":
                    language = getProductNameLanguage("productNameTh", jsonObject);
                    break;
                case "es":
                    language = getProductNameLanguage("productNameEs", jsonObject);
                    break;
                case "pt":
                    language = getProductNameLanguage("productNamePt", jsonObject);
                    break;
                case "ru":
                    language = getProductNameLanguage("productNameRu", jsonObject);
                    break;
                case "ko":
                    language = getProductNameLanguage("productNameKo", jsonObject);
                    break;
                case "eg":
                    language = getProductNameLanguage("productNameEg", jsonObject);
                    break;
                case "fr":
                    language = getProductNameLanguage("productNameFr", jsonObject);
                    break;
            }

            // This fallback covers codes with no case, since getProductNameLanguage already falls
            // back to English itself.
            if (TextUtils.isEmpty(language)) {
                if (jsonObject.has("productNameEn")) {
                    language = jsonObject.getJSONObject("productNameEn").toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return language;
    }


    /**
     * Returns the requested entry if present, otherwise the English entry, otherwise "". If the
     * value is not a JSON object, the JSONException is caught and the result is "".
     */
    private String getProductNameLanguage(String language, JSONObject jsonObject) {
        try {
            if (jsonObject.has(language)) {
                return jsonObject.getJSONObject(language).toString();
            } else {
                if (jsonObject.has("productNameEn")) {
                    return jsonObject.getJSONObject("productNameEn").toString();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * The per-language JSON is read from the bean's language field. If nothing resolves, the raw
     * product name is handed to Gson, and Gson returns null for a null or empty string.
     */
    public ProductNameBean formatProduct(CloudPackageBean.DataBean.PackageBean bean) {
        String language = getProductLanguage(bean.getLanguage());
        if (TextUtils.isEmpty(language)) {
            language = bean.getProductName();
        }
        return new Gson().fromJson(language, ProductNameBean.class);
    }

    /**
     * Returns the selected entry's JSON text, or "" for empty input.
     */
    public String formatProductName(String productName) {
        if (TextUtils.isEmpty(productName)) {
            return "";
        }
        return getProductLanguage(productName);
    }

    /**
     * Unlike the bean overload, this one returns null when no entry resolves instead of trying
     * another source.
     */
    public ProductNameBean formatProduct(String productName) {
        String language = getProductLanguage(productName);
        if (TextUtils.isEmpty(language)) {
            return null;
        }
        return new Gson().fromJson(language, ProductNameBean.class);
    }

}
