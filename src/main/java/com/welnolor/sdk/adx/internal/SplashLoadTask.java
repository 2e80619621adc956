/*
 * Loads one splash ad: it resolves the country, fetches and checks the placement config, filters
 * its campaigns and picks one at random, then fetches the campaign detail, chooses a creative and
 * makes sure its image is on disk. Each failure path logs the shared LogEvent through
 * AdManager.logEvent, reports a code through notifyError and returns. On success it logs a
 * cache-hit record at most once per event and a fill record, then posts a SplashLoadedNotifier to
 * the main handler. The LogEvent is filled in step by step, so each failure log carries the fields
 * known at that point.
 */
package com.welnolor.sdk.adx.internal;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.welnolor.sdk.adx.AdError;
import com.welnolor.sdk.adx.SplashAdListener;
import com.welnolor.sdk.adx.internal.config.ConfigException;
import com.welnolor.sdk.adx.internal.config.RemoteConfigProvider;
import com.welnolor.sdk.adx.internal.log.LogEvent;
import com.welnolor.sdk.adx.internal.log.SlsLogger;
import com.welnolor.sdk.adx.internal.model.AdCampaign;
import com.welnolor.sdk.adx.internal.model.CampaignDetail;
import com.welnolor.sdk.adx.internal.model.Placement;
import com.welnolor.sdk.adx.internal.model.SplashCreative;
import com.welnolor.sdk.adx.internal.util.CountryResolver;
import com.welnolor.sdk.adx.internal.util.ImageDiskCache;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class SplashLoadTask implements Runnable {
    public final AdManager manager;
    public final LogEvent logEvent;
    public final String placementId;
    public final SplashAdListener listener;
    /**
     * Not used while loading; it is only passed on to SplashLoadedNotifier for the SplashAd.
     */
    public final Activity activity;

    public SplashLoadTask(AdManager manager, LogEvent logEvent, String placementId,
                   SplashAdListener listener, Activity activity) {
        this.manager = manager;
        this.logEvent = logEvent;
        this.placementId = placementId;
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public final void run() {
        Context context = manager.appContext;
        // The country is looked up in order: the in-memory CountryResolver.countryCode, then the
        // value saved in the "adp_adx_country" preferences, then the device locale; each is
        // normalized, and an empty result falls through to the next source.
        String countryCode = CountryResolver.normalizeCountry(CountryResolver.countryCode);
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = CountryResolver.normalizeCountry(context.getSharedPreferences("adp_adx_country", Context.MODE_PRIVATE).getString("country", null));
            if (TextUtils.isEmpty(countryCode)) {
                countryCode = "";
            }
            if (!TextUtils.isEmpty(countryCode)) {
                // A value from preferences is only cached in memory, while a locale value is both
                // cached and saved, so later loads find it at the second step.
                CountryResolver.countryCode = countryCode;
            } else {
                countryCode = CountryResolver.normalizeCountry(CountryResolver.getLocaleCountry());
                if (!TextUtils.isEmpty(countryCode)) {
                    CountryResolver.countryCode = countryCode;
                    CountryResolver.saveCountry(context, countryCode);
                }
            }
        }
        // The country is recorded before any failure can be logged, so every log from this load
        // carries it, even when it is empty.
        logEvent.countryCode = countryCode;

        Placement placement;
        try {
            // The provider is cast to RemoteConfigProvider; a provider of another type raises
            // ClassCastException, which the generic handler below reports as a download failure.
            placement = ((RemoteConfigProvider) manager.configProvider).fetchPlacement(manager.config.getAppId(), manager.config.getAppKey(), placementId);
        } catch (ConfigException e) {
            // A ConfigException carries its own error code, which is passed on unchanged; any
            // other exception maps to PLACEMENT_CONFIG_DOWNLOAD_FAILED, with a fallback message
            // when it has none.
            AdManager.logEvent(manager, logEvent, e.code, e.getMessage());
            manager.notifyError(listener, e.code);
            return;
        } catch (Exception e) {
            String msg = e.getMessage() == null ? "placement config failed" : e.getMessage();
            AdManager.logEvent(manager, logEvent, AdError.PLACEMENT_CONFIG_DOWNLOAD_FAILED, msg);
            manager.notifyError(listener, AdError.PLACEMENT_CONFIG_DOWNLOAD_FAILED);
            return;
        }

        // A config whose id differs from the requested one is treated as not found.
        if (!placementId.equals(placement.getPlacementId())) {
            AdManager.logEvent(manager, logEvent, AdError.PLACEMENT_NOT_FOUND, "placement_id not found");
            manager.notifyError(listener, AdError.PLACEMENT_NOT_FOUND);
            return;
        }
        String placementStatus = placement.getStatus();
        // The accepted statuses are exactly "0", or "enabled" or "normal" in any case; anything
        // else, including null, counts as disabled.
        if (!"0".equals(placementStatus) && !"enabled".equalsIgnoreCase(placementStatus)
                && !"normal".equalsIgnoreCase(placementStatus)) {
            AdManager.logEvent(manager, logEvent, AdError.PLACEMENT_DISABLED, "placement disabled");
            manager.notifyError(listener, AdError.PLACEMENT_DISABLED);
            return;
        }
        // The type match ignores case, so "splash" passes, and a null type is a mismatch.
        if (!"Splash".equalsIgnoreCase(placement.getType())) {
            AdManager.logEvent(manager, logEvent, AdError.PLACEMENT_TYPE_MISMATCH, "placement type mismatch");
            manager.notifyError(listener, AdError.PLACEMENT_TYPE_MISMATCH);
            return;
        }

        List<AdCampaign> campaigns = placement.getCampaigns();
        CampaignSelection selection;
        // A null or empty campaign list fails with NO_AD and the message "no campaign config".
        if (campaigns != null && !campaigns.isEmpty()) {
            List<AdCampaign> candidates = new ArrayList<>();
            // These flags remember why candidates were rejected on impression counts, so an empty
            // result can report a more specific reason than NO_AD.
            boolean campaignExhausted = false;
            boolean placementExhausted = false;
            boolean dailyLimitReached = false;
            campaignLoop:
            for (AdCampaign candidate : campaigns) {
                // Entries that are null or have no id are skipped and set no flag.
                if (candidate == null || TextUtils.isEmpty(candidate.getCampaignId())) {
                    continue;
                }
                String campaignStatus = candidate.getStatus();
                // A campaign also accepts "running", besides the three statuses allowed for a
                // placement.
                if (!"running".equalsIgnoreCase(campaignStatus) && !"0".equals(campaignStatus)
                        && !"enabled".equalsIgnoreCase(campaignStatus) && !"normal".equalsIgnoreCase(campaignStatus)) {
                    continue;
                }
                String auditStatus = candidate.getAuditStatus();
                // A null or empty audit status passes; otherwise it must be "approved" or "pass",
                // ignoring case.
                if (!TextUtils.isEmpty(auditStatus) && !"approved".equalsIgnoreCase(auditStatus)
                        && !"pass".equalsIgnoreCase(auditStatus)) {
                    continue;
                }
                // The clock is read once per candidate; a start or end time of zero or less leaves
                // that side of the window open.
                long now = System.currentTimeMillis();
                // Times below 100000000000 are taken as seconds and converted to milliseconds
                if (candidate.getStartTime() > 0L) {
                    long startTime = candidate.getStartTime();
                    // For example, 1000000000 becomes 1000000000000 ms, while a value already in
                    // milliseconds is kept. Both bounds are inclusive: now equal to the start or
                    // end time still passes.
                    if (startTime < 100000000000L) {
                        startTime *= 1000L;
                    }
                    if (now < startTime) {
                        continue;
                    }
                }
                if (candidate.getEndTime() > 0L) {
                    long endTime = candidate.getEndTime();
                    if (endTime < 100000000000L) {
                        endTime *= 1000L;
                    }
                    if (now > endTime) {
                        continue;
                    }
                }
                List<String> platforms = candidate.getPlatforms();
                // A null or empty platform list allows any platform; otherwise one entry must be
                // "Android" or "Android_iOS", ignoring case.
                if (platforms != null && !platforms.isEmpty()) {
                    boolean supported = false;
                    for (String platform : platforms) {
                        if ("Android".equalsIgnoreCase(platform) || "Android_iOS".equalsIgnoreCase(platform)) {
                            supported = true;
                            break;
                        }
                    }
                    if (!supported) {
                        continue;
                    }
                }
                List<String> countryInclude = candidate.getCountryInclude();
                List<String> countryExclude = candidate.getCountryExclude();
                // A non-empty include list needs a known country that is on it, so with an unknown
                // country the campaign is skipped. The exclude list is applied only when the
                // country is known, so an unknown country passes every exclude list.
                if (countryInclude != null && !countryInclude.isEmpty()) {
                    if (TextUtils.isEmpty(countryCode)) {
                        continue;
                    }
                    boolean included = false;
                    for (String country : countryInclude) {
                        if (countryCode.equalsIgnoreCase(country)) {
                            included = true;
                            break;
                        }
                    }
                    if (!included) {
                        continue;
                    }
                }
                if (countryExclude != null && !TextUtils.isEmpty(countryCode)) {
                    for (String country : countryExclude) {
                        if (countryCode.equalsIgnoreCase(country)) {
                            // The labeled continue moves on to the next campaign; a plain continue
                            // would only advance the inner loop over countries.
                            continue campaignLoop;
                        }
                    }
                }
                // The impression checks come after all targeting rules, so the exhaustion flags
                // are only set by campaigns that would otherwise have matched. A remaining count
                // of zero or less rejects the campaign.
                if (candidate.getRemainingImpressions() <= 0) {
                    campaignExhausted = true;
                    continue;
                }
                if (candidate.getPlacementRemainingImpressions() <= 0) {
                    placementExhausted = true;
                    continue;
                }
                // && binds tighter than ||, so the daily limit is hit when a positive daily max
                // has zero daily remaining, or today's count has reached that max. For example,
                // max 5 with today 5 is rejected, while max 0 with remaining 0 passes because a
                // max of zero or less disables both tests.
                if (candidate.getDailyRemainingImpressions() == 0 && candidate.getDailyMaxImpressions() > 0
                        || candidate.getDailyMaxImpressions() > 0
                        && candidate.getTodayImpressions() >= candidate.getDailyMaxImpressions()) {
                    dailyLimitReached = true;
                    continue;
                }
                candidates.add(candidate);
            }
            if (candidates.isEmpty()) {
                // When several flags are set, the code reports campaign exhaustion first, then
                // placement exhaustion, then the daily limit, whatever order the campaigns came
                // in.
                if (campaignExhausted) {
                    selection = new CampaignSelection(null, AdError.CAMPAIGN_REMAINING_NOT_ENOUGH, "campaign remaining count not enough");
                } else if (placementExhausted) {
                    selection = new CampaignSelection(null, AdError.PLACEMENT_REMAINING_NOT_ENOUGH, "placement remaining impressions not enough");
                } else if (dailyLimitReached) {
                    selection = new CampaignSelection(null, AdError.DAILY_LIMIT_REACHED, "placement daily limit reached");
                } else {
                    selection = new CampaignSelection(null, AdError.NO_AD, "no matched splash ad campaign");
                }
            } else {
                // Picks uniformly among the survivors: nextInt(size) returns 0 to size-1, and this
                // branch runs only when the list is non-empty.
                AdCampaign picked = candidates.get(manager.random.nextInt(candidates.size()));
                selection = new CampaignSelection(picked, 0, null);
            }
        } else {
            selection = new CampaignSelection(null, AdError.NO_AD, "no campaign config");
        }
        if (selection.errorCode != 0) {
            AdManager.logEvent(manager, logEvent, selection.errorCode, selection.errorMessage);
            manager.notifyError(listener, selection.errorCode);
            return;
        }

        AdCampaign campaign = selection.campaign;
        if (campaign == null) {
            AdManager.logEvent(manager, logEvent, AdError.NO_AD, "no matched splash ad campaign");
            manager.notifyError(listener, AdError.NO_AD);
            return;
        }
        // The ids are taken from the campaign now, so detail failures log them; the creative's
        // values replace them later.
        logEvent.advertiserId = campaign.getUserId();
        logEvent.campaignId = campaign.getCampaignId();

        CampaignDetail detail;
        try {
            // Exceptions thrown anywhere in this block, the image cache included, go to the
            // handlers at the end: a ConfigException keeps its code, and anything else becomes
            // CAMPAIGN_DETAIL_DOWNLOAD_FAILED.
            detail = ((RemoteConfigProvider) manager.configProvider).fetchCampaign(campaign.getCampaignId());
            CampaignSelection detailCheck = AdManager.validateCampaign(manager, detail);
            if (detailCheck.errorCode != 0) {
                AdManager.logEvent(manager, logEvent, detailCheck.errorCode, detailCheck.errorMessage);
                manager.notifyError(listener, detailCheck.errorCode);
                return;
            }
            SplashCreative creative = AdManager.pickSplashCreative(manager, detail, campaign, placementId);
            if (creative == null) {
                AdManager.logEvent(manager, logEvent, AdError.NO_AD, "splash creative not found");
                manager.notifyError(listener, AdError.NO_AD);
                return;
            }

            // A null file means the image is not available on disk. The creative's ids are copied
            // onto the event first, so the MATERIAL_UNAVAILABLE log names the creative.
            File cachedImage = ImageDiskCache.getCachedImage(manager.appContext, manager.httpClient, creative.getImageUrl());
            if (cachedImage == null) {
                logEvent.advertiserId = creative.getAdvertiserId();
                logEvent.campaignId = creative.getCampaignId();
                logEvent.creativeId = creative.getCreativeId();
                logEvent.materialId = creative.getMaterialId();
                AdManager.logEvent(manager, logEvent, AdError.MATERIAL_UNAVAILABLE, "material image unavailable");
                manager.notifyError(listener, AdError.MATERIAL_UNAVAILABLE);
                return;
            }
            // The file is attached to the creative before the creative is handed to
            // SplashLoadedNotifier.
            creative.setCachedImageFile(cachedImage);

            logEvent.advertiserId = creative.getAdvertiserId();
            logEvent.campaignId = creative.getCampaignId();
            logEvent.creativeId = creative.getCreativeId();
            logEvent.materialId = creative.getMaterialId();
            SlsLogger eventLogger = manager.eventLogger;
            // cacheHit is set on the shared event before it is copied, so the cache-hit record is
            // logged at most once per LogEvent even if that event is reused. The copy counts one
            // request and nothing else.
            if (eventLogger != null && logEvent != null && !logEvent.cacheHit) {
                logEvent.cacheHit = true;
                LogEvent cacheHitEvent = logEvent.copy();
                cacheHitEvent.requestCount = 1;
                cacheHitEvent.fillCount = 0;
                cacheHitEvent.impressionCount = 0;
                cacheHitEvent.clickCount = 0;
                eventLogger.log(cacheHitEvent);
            }

            // A separate fill record with fillCount 1 is logged on each success; working on copies
            // leaves the shared event's counters unchanged.
            if (eventLogger != null && logEvent != null) {
                LogEvent fillEvent = logEvent.copy();
                fillEvent.requestCount = 0;
                fillEvent.fillCount = 1;
                fillEvent.impressionCount = 0;
                fillEvent.clickCount = 0;
                eventLogger.log(fillEvent);
            }

            // The ad is delivered through the main handler, and SplashLoadedNotifier does nothing
            // when the listener is null.
            manager.mainHandler.post(new SplashLoadedNotifier(activity, listener, manager, logEvent, creative));
        } catch (ConfigException e) {
            AdManager.logEvent(manager, logEvent, e.code, e.getMessage());
            manager.notifyError(listener, e.code);
        } catch (Exception e) {
            String msg = e.getMessage() == null ? "campaign detail failed" : e.getMessage();
            AdManager.logEvent(manager, logEvent, AdError.CAMPAIGN_DETAIL_DOWNLOAD_FAILED, msg);
            manager.notifyError(listener, AdError.CAMPAIGN_DETAIL_DOWNLOAD_FAILED);
        }
    }
}
