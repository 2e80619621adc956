package com.welnolor.sdk;

import android.content.Context;

import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.preload.PreloadConfiguration;
import com.welnolor.sdk.dto.AdList;
import com.welnolor.sdk.dto.SourceVO;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the ad network of a unit that a load starts with, the ones it falls back to, and the Google
 * units that the preload cache keeps.
 */
class AdSourceSelector {

    /** Google units of one ad type: 1 splash (app open), 2 rewarded, 3 interstitial. */
    static List<PreloadConfiguration> select(int adType) {
        List<PreloadConfiguration> list = new ArrayList<>();
        String type = adType == 1 ? "Splash" : adType == 2 ? "Reward" : adType == 3 ? "Interstitial" : null;
        AdFormat format = adType == 1 ? AdFormat.APP_OPEN_AD : adType == 2 ? AdFormat.REWARDED : AdFormat.INTERSTITIAL;
        if (type == null || AdConfigHolder.adInfo == null || AdConfigHolder.adInfo.getAdUnits() == null) {
            return list;
        }
        for (AdList adList : AdConfigHolder.adInfo.getAdUnits()) {
            if (type.equals(adList.getType()) && adList.isEnable() && adList.getAdSource() != null) {
                for (SourceVO source : adList.getAdSource()) {
                    if (source != null && ADP.GOOGLE.equals(source.getSource())) {
                        list.add(new PreloadConfiguration.Builder(source.getId(), format).build());
                    }
                }
            }
        }
        return list;
    }

    /** The unit that serves the given Google unit id, or null. */
    static AdList select(String googleUnitId) {
        if (AdConfigHolder.adInfo == null || AdConfigHolder.adInfo.getAdUnits() == null) {
            return null;
        }
        for (AdList adList : AdConfigHolder.adInfo.getAdUnits()) {
            if (adList.getAdSource() != null) {
                for (SourceVO source : adList.getAdSource()) {
                    if (source != null && ADP.GOOGLE.equals(source.getSource()) && googleUnitId.equals(source.getId())) {
                        return adList;
                    }
                }
            }
        }
        return null;
    }

    static boolean isIndexOutOfRange(AdList adList, int index) {
        return index < 0 || index >= adList.getAdSource().size();
    }

    /** The first source from the index on (wrapping round) that is there. */
    static SourceVO selectSource(AdList adList, int index, Context context) {
        List<SourceVO> sources = adList.getAdSource();
        for (int i = 0; i < sources.size(); i++) {
            SourceVO source = sources.get((index + i) % sources.size());
            if (source != null && source.getId() != null && source.getSource() != null) {
                return source;
            }
        }
        return null;
    }

    /** The unit's other sources, in order after the chosen one, to try when it fails. */
    static ArrayList<SourceVO> buildQueue(AdList adList, SourceVO current) {
        ArrayList<SourceVO> queue = new ArrayList<>();
        List<SourceVO> sources = adList.getAdSource();
        for (int i = 1; i < sources.size(); i++) {
            SourceVO source = sources.get((current.getIndex() + i) % sources.size());
            if (source != null && source != current) {
                queue.add(source);
            }
        }
        return queue;
    }
}
