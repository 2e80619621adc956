/*
 * Builds a table of media and feature settings for a device, chosen only by the first two
 * characters of its UDID string. The single static method runs one else-if chain of prefix tests.
 * The branch that matches fills a new HashMap whose keys are strings and whose values are Strings,
 * Integers and Booleans. Nothing is cached or shared between calls, so each call builds and
 * returns its own map. A UDID whose prefix matches no branch comes back as an empty map, never
 * null.
 */
package com.syrerix.common.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Has no fields and keeps no state between calls. All of its behaviour is in the static lookup
 * below, so callers use it without creating an instance.
 */
public class ConfigDevice {


    /**
     * Returns the settings for the device family named by the first two characters of udid. A null
     * udid throws NullPointerException at the first startsWith call. A prefix letter may be upper
     * or lower case, because every branch whose prefix has a hex letter tests both spellings;
     * all-digit prefixes need one test. An empty or one-character udid matches nothing and yields
     * an empty map. Every value is boxed, so callers must cast, for example (Integer)
     * map.get("video_send_width") or (Boolean) map.get("is_audio_send_enable").
     */
    public static Map<String, Object> getDeviceConfig(String udid) {
        // A fresh map on each call, so a caller may change it without affecting later lookups.
        // HashMap does not keep insertion order, so code that iterates or serializes the result
        // cannot rely on keys coming out in the order they are put below.
        Map<String, Object> configDevice = new HashMap<>();
        // Every prefix tested in this chain is a different two-character string, so at most one
        // branch can match a given udid, and the order of branches does not change any result
        // today. A prefix of another length would make order matter, because the first match wins
        // and the rest are skipped. For example, a three-character prefix starting with "08"
        // placed after this branch would never be reached. A udid such as "0B41..." or "5D00..."
        // matches no test and falls through to the empty map.
        if (udid.startsWith("08")) {
            // The identifier is a constant of the branch and is not copied from udid. A udid
            // beginning "08F3..." therefore reports just "08", so later code sees the prefix, not
            // the raw string.
            configDevice.put("identifier", "08");
            // Model strings are not unique across branches: "Y1", "Y3" and "CloudIpc" each appear
            // under several prefixes. Only the identifier key tells the matched branch apart.
            configDevice.put("model", "A9-4");
            // p2p is 0 in most branches, but the "30" branch sets 1 and the "32" branch sets -1.
            // Code that reads this key has to handle three values and cannot treat it as a
            // boolean.
            configDevice.put("p2p", 0);
            configDevice.put("p2p", 0);
            // location is 0 in every branch of the chain, so no device family in this table sets a
            // nonzero value.
            configDevice.put("location", 0);
            // media_player_type is 10 in every branch, so nothing downstream can use it to tell
            // device families apart.
            configDevice.put("media_player_type", 10);
            // With audio play disabled here, its type, channel, sample rate, bits and frames are
            // all 0. The "30" and "32" branches also disable it but leave frames at 640, and "5E"
            // fills every play field while disabled. A nonzero play field in this table therefore
            // does not mean play is on; only the enable flag says so.
            configDevice.put("is_audio_play_enable", false);
            // is_audio_play_now and is_audio_send_now start false in every branch. The table never
            // marks a stream as already running, so any code that needs them true must set them on
            // the returned map.
            configDevice.put("is_audio_play_now", false);
            configDevice.put("audio_play_type", 0);
            configDevice.put("audio_play_channel", 0);
            configDevice.put("audio_play_sample_rate", 0);
            configDevice.put("audio_play_bits", 0);
            configDevice.put("audio_play_frames", 0);
            // Audio send is enabled in every branch except "5E". Channel 1, sample rate 8000, 16
            // bits and 800 frames are the same in all branches, even "5E", and only the type code
            // varies between 1002, as here, and 1000 in other entries.
            configDevice.put("is_audio_send_enable", true);
            configDevice.put("is_audio_send_now", false);
            // The send type is 1002 here. It is 1000 for "24", "26", "32", "56", "5C", "60", "5E",
            // "3A", "5B", "3E" and "28", and 1002 for every other prefix.
            configDevice.put("audio_send_type", 1002);
            configDevice.put("audio_send_channel", 1);
            configDevice.put("audio_send_sample_rate", 8000);
            configDevice.put("audio_send_bits", 16);
            configDevice.put("audio_send_frames", 800);
            // Video play is disabled in every branch, with type, width, height and fps all 0. Only
            // the send side carries real dimensions.
            configDevice.put("is_video_play_enable", false);
            configDevice.put("video_play_type", 0);
            configDevice.put("video_play_width", 0);
            configDevice.put("video_play_height", 0);
            configDevice.put("video_play_fps", 0);
            // Video send is enabled in every branch, always with type 100. Branches differ only in
            // width, height and fps: 640x480 at 10 fps here, 640x360 for "62", 480x480 for "5E",
            // and 1280x720 at 25 fps for "3A" and "3E".
            configDevice.put("is_video_send_enable", true);
            configDevice.put("video_send_type", 100);
            configDevice.put("video_send_width", 640);
            configDevice.put("video_send_height", 480);
            // The send frame rate is 10 in most branches. It is 15 for "56", "5C", "60" and "5E",
            // and 25 for "3A", "5B" and "3E".
            configDevice.put("video_send_fps", 10);
            // allow_sdcard_review is true in every branch except "0A" and "5E". allow_cloud_review
            // and is_rf433_exist are false in all branches.
            configDevice.put("allow_sdcard_review", true);
            configDevice.put("allow_cloud_review", false);
            // audio_record_mute is false here. It is true only for the "20", "24", "26", "2E",
            // "36", "52", "60" and "28" entries.
            configDevice.put("audio_record_mute", false);
            configDevice.put("is_rf433_exist", false);
        } else if (udid.startsWith("62")) {
            // Branch for udids starting "62". Compared with "08", it turns audio play on with type
            // 1002, one channel, 8000, 16 bits and 640 frames. It also sends video at 640x360
            // instead of 640x480.
            configDevice.put("identifier", "62");
            configDevice.put("model", "A9-6");
            configDevice.put("p2p", 0);
            configDevice.put("location", 0);
            configDevice.put("media_player_type", 10);
            // Audio play is enabled here, so the play parameters that follow carry real values
            // instead of the zeros of the "08" entry.
            configDevice.put("is_audio_play_enable", true);
            configDevice.put("is_audio_play_now", false);
            configDevice.put("audio_play_type", 1002);
            configDevice.put("audio_play_channel", 1);
            configDevice.put("audio_play_sample_rate", 8000);
            configDevice.put("audio_play_bits", 16);
            configDevice.put("audio_play_frames", 640);
            configDevice.put("is_audio_send_enable", true);
            configDevice.put("is_audio_send_now", false);
            configDevice.put("audio_send_type", 1002);
            configDevice.put("audio_send_channel", 1);
            configDevice.put("audio_send_sample_rate", 8000);
            configDevice.put("audio_send_bits", 16);
            configDevice.put("audio_send_frames", 800);
            configDevice.put("is_video_play_enable", false);
            configDevice.put("video_play_type", 0);
            configDevice.put("video_play_width", 0);
            configDevice.put("video_play_height", 0);
            configDevice.put("video_play_fps", 0);
            configDevice.put("is_video_send_enable", true);
            configDevice.put("video_send_type", 100);
            configDevice.put("video_send_width", 640);
            // 360 is the only video_send_height in the table other than 480 and 720, so 640x360
            // belongs to this prefix alone.
            configDevice.put("video_send_height", 360);
            configDevice.put("video_send_fps", 10);
            configDevice.put("allow_sdcard_review", true);
            configDevice.put("allow_cloud_review", false);
            configDevice.put("audio_record_mute", false);
            configDevice.put("is_rf433_exist", false);
        } else if (udid.startsWith("0A") || udid.startsWith("0a")) {
            // Both "0A" and "0a" are tested because startsWith compares characters exactly. A udid
            // such as "0a17..." reaches this branch and still reports the upper-case identifier
            // "0A". Apart from identifier and model, the values equal those of "08", except that
            // SD-card review is off.
            configDevice.put("identifier", "0A");
            configDevice.put("model", "A9-5");
            configDevice.put("p2p", 0);
            configDevice.put("location", 0);
            configDevice.put("media_player_type", 10);
            configDevice.put("is_audio_play_enable", false);
            configDevice.put("is_audio_play_now", false);
            configDevice.put("audio_play_type", 0);
            configDevice.put("audio_play_channel", 0);
            configDevice.put("audio_play_sample_rate", 0);
            configDevice.put("audio_play_bits", 0);
            configDevice.put("audio_play_frames", 0);
            configDevice.put("is_audio_send_enable", true);
            configDevice.put("is_audio_send_now", false);
            configDevice.put("audio_send_type", 1002);
            configDevice.put("audio_send_channel", 1);
            configDevice.put("audio_send_sample_rate", 8000);
            configDevice.put("audio_send_bits", 16);
            configDevice.put("audio_send_frames", 800);
            configDevice.put("is_video_play_enable", false);
            configDevice.put("video_play_type", 0);
            configDevice.put("video_play_width", 0);
            configDevice.put("video_play_height", 0);
            configDevice.put("video_play_fps", 0);
            configDevice.put("is_video_send_enable", true);
            configDevice.put("video_send_type", 100);
            configDevice.put("video_send_width", 640);
            configDevice.put("video_send_height", 480);
            configDevice.put("video_send_fps", 10);
            // One of only two branches, with "5E", where allow_sdcard_review is false. Every other
            // entry allows it.
            configDevice.put("allow_sdcard_review", false);
            configDevice.put("allow_cloud_review", false);
            configDevice.put("audio_record_mute", false);
            configDevice.put("is_rf433_exist", false);
        } else if (udid.startsWith("0C") || udid.startsWith("0c")) {
            // Tests "0C" and "0c" for the same reason as "0A". Apart from identifier and model,
            // every value equals the "08" entry: audio play off, audio send type 1002, 640x480
            // video at 10 fps, SD-card review on and recording unmuted.
            configDevice.put("identifier", "0C");
            configDevice.put("model", "A11");
            configDevice.put("p2p", 0);
            configDevice.put("location", 0);
            configDevice.put("media_player_type", 10);
            configDevice.put("is_audio_play_enable", false);
            configDevice.put("is_audio_play_now", false);
            configDevice.put("audio_play_type", 0);
            configDevice.put("audio_play_channel", 0);
            configDevice.put("audio_play_sample_rate", 0);
            configDevice.put("audio_play_bits", 0);
            configDevice.put("audio_play_frames", 0);
            configDevice.put("is_audio_send_enable", true);
            configDevice.put("is_audio_send_now", false);
            configDevice.put("audio_send_type", 1002);
            configDevice.put("audio_send_channel", 1);
            configDevice.put("audio_send_sample_rate", 8000);
            configDevice.put("audio_send_bits", 16);
            configDevice.put("audio_send_frames", 800);
            configDevice.put("is_video_play_enable", false);
            configDevice.put("video_play_type", 0);
            configDevice.put("video_play_width", 0);
            configDevice.put("video_play_height", 0);
            configDevice.put("video_play_fps", 0);
            configDevice.put("is_video_send_enable", true);
            configDevice.put("video_send_type", 100);
            configDevice.put("video_send_width", 640);
            configDevice.put("video_send_height", 480);
            configDevice.put("video_send_fps", 10);
            configDevice.put("allow_sdcard_review", true);
            configDevice.put("allow_cloud_review", false);
            configDevice.put("audio_record_mute", false);
            configDevice.put("is_rf433_exist", false);
        } else if (udid.startsWith("0E") || udid.startsWith("0e")) {
            // Case-insensitive match on "0E". As with "0C", only identifier and model differ from
            // the "08" entry, so changes to those shared defaults must be repeated here.
            configDevice.put("identifier", "0E");
            configDevice.put("model", "A8");
            configDevice.put("p2p", 0);
            configDevice.put("location", 0);
            configDevice.put("media_player_type", 10);
            configDevice.put("is_audio_play_enable", false);
            configDevice.put("is_audio_play_now", false);
            configDevice.put("audio_play_type", 0);
            configDevice.put("audio_play_channel", 0);
            configDevice.put("audio_play_sample_rate", 0);
            configDevice.put("audio_play_bits", 0);
            configDevice.put("audio_play_frames", 0);
            configDevice.put("is_audio_send_enable", true);
            configDevice.put("is_audio_send_now", false);
            configDevice.put("audio_send_type", 1002);
            configDevice.put("audio_send_channel", 1);
            configDevice.put("audio_send_sample_rate", 8000);
            configDevice.put("audio_send_bits", 16);
            configDevice.put("audio_send_frames", 800);
            configDevice.put("is_video_play_enable", false);
            configDevice.put("video_play_type", 0);
            configDevice.put("video_play_width", 0);
            configDevice.put("video_play_height", 0);
            configDevice.put("video_play_fps", 0);
            configDevice.put("is_video_send_enable", true);
            configDevice.put("video_send_type", 100);
            configDevice.put("video_send_width", 640);
            configDevice.put("video_send_height", 480);
            configDevice.put("video_send_fps", 10);
            configDevice.put("allow_sdcard_review", true);
            configDevice.put("allow_cloud_review", false);
            configDevice.put("audio_record_mute", false);
            configDevice.put("is_rf433_exist", false);
        } else if (udid.startsWith("10")) {
            // An all-digit prefix, so a single startsWith test covers it. Its values again match
            // the "08" entry except for identifier and model.
            configDevice.put("identifier", "10");
            configDevice.put("model", "A9-3");
            configDevice.put("p2p", 0);
            configDevice.put("location", 0);
            configDevice.put("media_player_type", 10);
            configDevice.put("is_audio_play_enable", false);
            configDevice.put("is_audio_play_now", false);
            configDevice.put("audio_play_type", 0);
            configDevice.put("audio_play_channel", 0);
            configDevice.put("audio_play_sample_rate", 0);
            configDevice.put("audio_play_bits", 0);
            configDevice.put("audio_play_frames", 0);
            configDevice.put("is_audio_send_enable", true);
            configDevice.put("is_audio_send_now", false);
            configDevice.put("audio_send_type", 1002);
            configDevice.put("audio_send_channel", 1);
            configDevice.put("audio_send_sample_rate", 8000);
            configDevice.put("audio_send_bits", 16);
            configDevice.put("audio_send_frames", 800);
            configDevice.put("is_video_play_enable", false);
            configDevice.put("video_play_type", 0);
            configDevice.put("video_play_width", 0);
            configDevice.put("video_play_height", 0);
            configDevice.put("video_play_fps", 0);
            configDevice.put("is_video_send_enable", true);
            configDevice.put("video_send_type", 100);
            configDevice.put("video_send_width", 640);
            configDevice.put("video_send_height", 480);
            configDevice.put("video_send_fps", 10);
            configDevice.put("allow_sdcard_review", true);
            configDevice.put("allow_cloud_review", false);
            configDevice.put("audio_record_mute", false);
            configDevice.put("is_rf433_exist", false);
        } else if (udid.startsWith("20")) {
            // Entry for udids starting "20". It enables audio play and sets audio_record_mute to
            // true, both left off in the "08" entry, and uses type 1002 for play and send alike.
            configDevice.put("identifier", "20");
            configDevice.put("model", "P1");
            configDevice.put("p2p", 0);
            configDevice.put("location", 0);
            configDevice.put("media_player_type", 10);
            configDevice.put("is_audio_play_enable", true);
            configDevice.put("is_audio_play_now", false);
            configDevice.put("audio_play_type", 1002);
            configDevice.put("audio_play_channel", 1);
            configDevice.put("audio_play_sample_rate", 8000);
            configDevice.put("audio_play_bits", 16);
            configDevice.put("audio_play_frames", 640);
            configDevice.put("is_audio_send_enable", true);
            configDevice.put("is_audio_send_now", false);
            configDevice.put("audio_send_type", 1002);
            configDevice.put("audio_send_channel", 1);
            configDevice.put("audio_send_sample_rate", 8000);
            configDevice.put("audio_send_bits", 16);
            configDevice.put("audio_send_frames", 800);
            configDevice.put("is_video_play_enable", false);
            configDevice.put("video_play_type", 0);
            configDevice.put("video_play_width", 0);
            configDevice.put("video_play_height", 0);
            configDevice.put("video_play_fps", 0);
            configDevice.put("is_video_send_enable", true);
            configDevice.put("video_send_type", 100);
            configDevice.put("video_send_width", 640);
            configDevice.put("video_send_height", 480);
            configDevice.put("video_send_fps", 10);
            configDevice.put("allow_sdcard_review", true);
            configDevice.put("allow_cloud_review", false);
            // The first branch in the chain with audio_record_mute true. The other entries that
            // set it are listed at the "08" entry.
            configDevice.put("audio_record_mute", true);
            configDevice.put("is_rf433_exist", false);
        } else if (udid.startsWith("22")) {
            // Entry for udids starting "22". Its settings are the same as the "08" entry, and only
            // identifier and model set it apart.
            configDevice.put("identifier", "22");
            configDevice.put("model", "UnRegister");
            configDevice.put("p2p", 0);
            configDevice.put("location", 0);
            configDevice.put("media_player_type", 10);
            configDevice.put("is_audio_play_enable", false);
            configDevice.put("is_audio_play_now", false);
            configDevice.put("audio_play_type", 0);
            configDevice.put("audio_play_channel", 0);
            configDevice.put("audio_play_sample_rate", 0);
            configDevice.put("audio_play_bits", 0);
            configDevice.put("audio_play_frames", 0);
            configDevice.put("is_audio_send_enable", true);
            configDevice.put("is_audio_send_now", false);
            configDevice.put("audio_send_type", 1002);
            configDevice.put("audio_send_channel", 1);
            configDevice.put("audio_send_sample_rate", 8000);
            configDevice.put("audio_send_bits", 16);
            configDevice.put("audio_send_frames", 800);
            configDevice.put("is_video_play_enable", false);
            configDevice.put("video_play_type", 0);
            configDevice.put("video_play_width", 0);
            configDevice.put("video_play_height", 0);
            configDevice.put("video_play_fps", 0);
            configDevice.put("is_video_send_enable", true);
            configDevice.put("video_send_type", 100);
            configDevice.put("video_send_width", 640);
            configDevice.put("video_send_height", 480);
            configDevice.put("video_send_fps", 10);
            configDevice.put("allow_sdcard_review", true);
            configDevice.put("allow_cloud_review", false);
            configDevice.put("audio_record_mute", false);
            configDevice.put("is_rf433_exist", false);
        } else if (udid.startsWith("24")) {
            // Entry for udids starting "24". It is the first in the chain whose audio send type,
            // 1000, differs from its play type, 1002. The "26" and "28" entries carry exactly the
            // same values under the same model name, so only the identifier tells the three apart.
            configDevice.put("identifier", "24");
            configDevice.put("model", "Y1");
            configDevice.put("p2p", 0);
            configDevice.put("location", 0);
            configDevice.put("media_player_type", 10);
            configDevice.put("is_audio_play_enable", true);
            configDevice.put("is_audio_play_now", false);
            configDevice.put("audio_play_type", 1002);
            configDevice.put("audio_play_channel", 1);
            configDevice.put("audio_play_sample_rate", 8000);
            configDevice.put("audio_play_bits", 16);
            configDevice.put("audio_play_frames", 640);
            configDevice.put("is_audio_send_enable", true);
            configDevice.put("is_audio_send_now", false);
            // Send type 1000 paired with play type 1002 here. In the "56", "5E", "3A", "5B" and
            // "3E" entries both directions use 1000.
            configDevice.put("audio_send_type", 1000);
            configDevice.put("audio_send_channel", 1);
            configDevice.put("audio_send_sample_rate", 8000);
            configDevice.put("audio_send_bits", 16);
            configDevice.put("audio_send_frames", 800);
            configDevice.put("is_video_play_enable", false);
            configDevice.put("video_play_type", 0);
            configDevice.put("video_play_width", 0);
            configDevice.put("video_play_height", 0);
            configDevice.put("video_play_fps", 0);
            configDevice.put("is_video_send_enable", true);
            configDevice.put("video_send_type", 100);
            configDevice.put("video_send_width", 640);
            configDevice.put("video_send_height", 480);
            configDevice.put("video_send_fps", 10);
            configDevice.put("allow_sdcard_review", true);
            configDevice.put("allow_cloud_review", false);
            // Recording is muted for this family, as in the two other "Y1" entries, "26" and "28".
            configDevice.put("audio_record_mute", true);
            configDevice.put("is_rf433_exist", false);
        } else if (udid.startsWith("26")) {
            // Identical to the "24" entry except for the identifier. A change meant for every "Y1"
            // prefix has to be made in this branch, in "24" and in "28".
            configDevice.put("identifier", "26");
            configDevice.put("model", "Y1");
            configDevice.put("p2p", 0);
            configDevice.put("location", 0);
            configDevice.put("media_player_type", 10);
            configDevice.put("is_audio_play_enable", true);
            configDevice.put("is_audio_play_now", false);
            configDevice.put("audio_play_type", 1002);
            configDevice.put("audio_play_channel", 1);
            configDevice.put("audio_play_sample_rate", 8000);
            configDevice.put("audio_play_bits", 16);
            configDevice.put("audio_play_frames", 640);
            configDevice.put("is_audio_send_enable", true);
            configDevice.put("is_audio_send_now", false);
            configDevice.put("audio_send_type", 1000);
            configDevice.put("audio_send_channel", 1);
            configDevice.put("audio_send_sample_rate", 8000);
            configDevice.put("audio_send_bits", 16);
            configDevice.put("audio_send_frames", 800);
            configDevice.put("is_video_play_enable", false);
            configDevice.put("video_play_type", 0);
            configDevice.put("video_play_width", 0);
            configDevice.put("video_play_height", 0);
            configDevice.put("video_play_fps", 0);
            configDevice.put("is_video_send_enable", true);
            configDevice.put("video_send_type", 100);
            configDevice.put("video_send_width", 640);
            configDevice.put("video_send_height", 480);
            configDevice.put("video_send_fps", 10);
            configDevice.put("allow_sdcard_review", true);
            configDevice.put("allow_cloud_review", false);
            configDevice.put("audio_record_mute", true);
            configDevice.put("is_rf433_exist", false);
        } else if (udid.startsWith("2E") || udid.startsWith("2e")) {
            // Case-insensitive match on "2E". Play and send both use type 1002 with
            // audio_record_mute true, which gives the same values as the "20" entry apart from
            // identifier and model.
            configDevice.put("identifier", "2E");
            configDevice.put("model", "R4");
            configDevice.put("p2p", 0);
            configDevice.put("location", 0);
            configDevice.put("media_player_type", 10);
            configDevice.put("is_audio_play_enable", true);
            configDevice.put("is_audio_play_now", false);
            configDevice.put("audio_play_type", 1002);
            configDevice.put("audio_play_channel", 1);
            configDevice.put("audio_play_sample_rate", 8000);
            configDevice.put("audio_play_bits", 16);
            configDevice.put("audio_play_frames", 640);
            configDevice.put("is_audio_send_enable", true);
            configDevice.put("is_audio_send_now", false);
            configDevice.put("audio_send_type", 1002);
            configDevice.put("audio_send_channel", 1);
            configDevice.put("audio_send_sample_rate", 8000);
            configDevice.put("audio_send_bits", 16);
            configDevice.put("audio_send_frames", 800);
            configDevice.put("is_video_play_enable", false);
            configDevice.put("video_play_type", 0);
            configDevice.put("video_play_width", 0);
            configDevice.put("video_play_height", 0);
            configDevice.put("video_play_fps", 0);
            configDevice.put("is_video_send_enable", true);
            configDevice.put("video_send_type", 100);
            configDevice.put("video_send_width", 640);
            configDevice.put("video_send_height", 480);
            configDevice.put("video_send_fps", 10);
            configDevice.put("allow_sdcard_review", true);
            configDevice.put("allow_cloud_review", false);
            configDevice.put("audio_record_mute", true);
            configDevice.put("is_rf433_exist", false);
        } else if (udid.startsWith("30")) {
            // Entry for udids starting "30", and the only one with p2p set to 1. Its audio and
            // video values otherwise follow the "08" entry, except for audio_play_frames.
            configDevice.put("identifier", "30");
            configDevice.put("model", "A12");
            configDevice.put("p2p", 1);
            configDevice.put("location", 0);
            configDevice.put("media_player_type", 10);
            configDevice.put("is_audio_play_enable", false);
            configDevice.put("is_audio_play_now", false);
            configDevice.put("audio_play_type", 0);
            configDevice.put("audio_play_channel", 0);
            configDevice.put("audio_play_sample_rate", 0);
            configDevice.put("audio_play_bits", 0);
            // Audio play is disabled yet frames is 640 rather than 0. Code that checks for any
            // nonzero play field would treat this entry differently from "08", even though both
            // have is_audio_play_enable false.
            configDevice.put("audio_play_frames", 640);
            configDevice.put("is_audio_send_enable", true);
            configDevice.put("is_audio_send_now", false);
            configDevice.put("audio_send_type", 1002);
            configDevice.put("audio_send_channel", 1);
            configDevice.put("audio_send_sample_rate", 8000);
            configDevice.put("audio_send_bits", 16);
            configDevice.put("audio_send_frames", 800);
            configDevice.put("is_video_play_enable", false);
            configDevice.put("video_play_type", 0);
            configDevice.put("video_play_width", 0);
            configDevice.put("video_play_height", 0);
            configDevice.put("video_play_fps", 0);
            configDevice.put("is_video_send_enable", true);
            configDevice.put("video_send_type", 100);
            configDevice.put("video_send_width", 640);
            configDevice.put("video_send_height", 480);
            configDevice.put("video_send_fps", 10);
            configDevice.put("allow_sdcard_review", true);
            configDevice.put("allow_cloud_review", false);
            configDevice.put("audio_record_mute", false);
            configDevice.put("is_rf433_exist", false);
        }
        else if (udid.startsWith("32")) {
            // Entry for udids starting "32", and the only one with p2p -1. Like "30", it leaves
            // audio play disabled with 640 frames, but sends audio with type 1000 instead of 1002.
            configDevice.put("identifier", "32");
            configDevice.put("model", "SQ11");
            configDevice.put("p2p", -1);
            configDevice.put("location", 0);
            configDevice.put("media_player_type", 10);
            configDevice.put("is_audio_play_enable", false);
            configDevice.put("is_audio_play_now", false);
            configDevice.put("audio_play_type", 0);
            configDevice.put("audio_play_channel", 0);
            configDevice.put("audio_play_sample_rate", 0);
            configDevice.put("audio_play_bits", 0);
            // Same pattern as the "30" entry: frames set while play is off, so
            // is_audio_play_enable is the field that separates enabled from disabled.
            configDevice.put("audio_play_frames", 640);
            configDevice.put("is_audio_send_enable", true);
            configDevice.put("is_audio_send_now", false);
            configDevice.put("audio_send_type", 1000);
            configDevice.put("audio_send_channel", 1);
            configDevice.put("audio_send_sample_rate", 8000);
            configDevice.put("audio_send_bits", 16);
            configDevice.put("audio_send_frames", 800);
            configDevice.put("is_video_play_enable", false);
            configDevice.put("video_play_type", 0);
            configDevice.put("video_play_width", 0);
            configDevice.put("video_play_height", 0);
            configDevice.put("video_play_fps", 0);
            configDevice.put("is_video_send_enable", true);
            configDevice.put("video_send_type", 100);
            configDevice.put("video_send_width", 640);
            configDevice.put("video_send_height", 480);
            configDevice.put("video_send_fps", 10);
            configDevice.put("allow_sdcard_review", true);
            configDevice.put("allow_cloud_review", false);
            configDevice.put("audio_record_mute", false);
            configDevice.put("is_rf433_exist", false);
        } else if (udid.startsWith("36")) {
            // Entry for udids starting "36", model "Y3". Play and send both use type 1002,
            // recording is muted, and video is 640x480 at 10 fps. The "52" entry differs from it
            // only in identifier.
            configDevice.put("identifier", "36");
            configDevice.put("model", "Y3");
            configDevice.put("p2p", 0);
            configDevice.put("location", 0);
            configDevice.put("media_player_type", 10);
            configDevice.put("is_audio_play_enable", true);
            configDevice.put("is_audio_play_now", false);
            configDevice.put("audio_play_type", 1002);
            configDevice.put("audio_play_channel", 1);
            configDevice.put("audio_play_sample_rate", 8000);
            configDevice.put("audio_play_bits", 16);
            configDevice.put("audio_play_frames", 640);
            configDevice.put("is_audio_send_enable", true);
            configDevice.put("is_audio_send_now", false);
            configDevice.put("audio_send_type", 1002);
            configDevice.put("audio_send_channel", 1);
            configDevice.put("audio_send_sample_rate", 8000);
            configDevice.put("audio_send_bits", 16);
            configDevice.put("audio_send_frames", 800);
            configDevice.put("is_video_play_enable", false);
            configDevice.put("video_play_type", 0);
            configDevice.put("video_play_width", 0);
            configDevice.put("video_play_height", 0);
            configDevice.put("video_play_fps", 0);
            configDevice.put("is_video_send_enable", true);
            configDevice.put("video_send_type", 100);
            configDevice.put("video_send_width", 640);
            configDevice.put("video_send_height", 480);
            configDevice.put("video_send_fps", 10);
            configDevice.put("allow_sdcard_review", true);
            configDevice.put("allow_cloud_review", false);
            configDevice.put("audio_record_mute", true);
            configDevice.put("is_rf433_exist", false);
        } else if (udid.startsWith("52")) {
            // Identical to the "36" entry except for the identifier. A change meant for both "Y3"
            // prefixes has to be made in both branches.
            configDevice.put("identifier", "52");
            configDevice.put("model", "Y3");
            configDevice.put("p2p", 0);
            configDevice.put("location", 0);
            configDevice.put("media_player_type", 10);
            configDevice.put("is_audio_play_enable", true);
            configDevice.put("is_audio_play_now", false);
            configDevice.put("audio_play_type", 1002);
            configDevice.put("audio_play_channel", 1);
            configDevice.put("audio_play_sample_rate", 8000);
            configDevice.put("audio_play_bits", 16);
            configDevice.put("audio_play_frames", 640);
            configDevice.put("is_audio_send_enable", true);
            configDevice.put("is_audio_send_now", false);
            configDevice.put("audio_send_type", 1002);
            configDevice.put("audio_send_channel", 1);
            configDevice.put("audio_send_sample_rate", 8000);
            configDevice.put("audio_send_bits", 16);
            configDevice.put("audio_send_frames", 800);
            configDevice.put("is_video_play_enable", false);
            configDevice.put("video_play_type", 0);
            configDevice.put("video_play_width", 0);
            configDevice.put("video_play_height", 0);
            configDevice.put("video_play_fps", 0);
            configDevice.put("is_video_send_enable", true);
            configDevice.put("video_send_type", 100);
            configDevice.put("video_send_width", 640);
            configDevice.put("video_send_height", 480);
            configDevice.put("video_send_fps", 10);
            configDevice.put("allow_sdcard_review", true);
            configDevice.put("allow_cloud_review", false);
            configDevice.put("audio_record_mute", true);
            configDevice.put("is_rf433_exist", false);
        } else if (udid.startsWith("54")) {
            // Entry for udids starting "54". It has the same audio and video values as "36" and
            // "52", but audio_record_mute is false.
            configDevice.put("identifier", "54");
            configDevice.put("model", "S1");
            configDevice.put("p2p", 0);
            configDevice.put("location", 0);
            configDevice.put("media_player_type", 10);
            configDevice.put("is_audio_play_enable", true);
            configDevice.put("is_audio_play_now", false);
            configDevice.put("audio_play_type", 1002);
            configDevice.put("audio_play_channel", 1);
            configDevice.put("audio_play_sample_rate", 8000);
            configDevice.put("audio_play_bits", 16);
            configDevice.put("audio_play_frames", 640);
            configDevice.put("is_audio_send_enable", true);
            configDevice.put("is_audio_send_now", false);
            configDevice.put("audio_send_type", 1002);
            configDevice.put("audio_send_channel", 1);
            configDevice.put("audio_send_sample_rate", 8000);
            configDevice.put("audio_send_bits", 16);
            configDevice.put("audio_send_frames", 800);
            configDevice.put("is_video_play_enable", false);
            configDevice.put("video_play_type", 0);
            configDevice.put("video_play_width", 0);
            configDevice.put("video_play_height", 0);
            configDevice.put("video_play_fps", 0);
            configDevice.put("is_video_send_enable", true);
            configDevice.put("video_send_type", 100);
            configDevice.put("video_send_width", 640);
            configDevice.put("video_send_height", 480);
            configDevice.put("video_send_fps", 10);
            configDevice.put("allow_sdcard_review", true);
            configDevice.put("allow_cloud_review", false);
            configDevice.put("audio_record_mute", false);
            configDevice.put("is_rf433_exist", false);
        } else if (udid.startsWith("56")) {
            // Entry for udids starting "56". Play and send both use type 1000, and it is the first
            // entry in the chain whose video rate is above 10 fps.
            configDevice.put("identifier", "56");
            configDevice.put("model", "P3");
            configDevice.put("p2p", 0);
            configDevice.put("location", 0);
            configDevice.put("media_player_type", 10);
            configDevice.put("is_audio_play_enable", true);
            configDevice.put("is_audio_play_now", false);
            configDevice.put("audio_play_type", 1000);
            configDevice.put("audio_play_channel", 1);
            configDevice.put("audio_play_sample_rate", 8000);
            configDevice.put("audio_play_bits", 16);
            configDevice.put("audio_play_frames", 640);
            configDevice.put("is_audio_send_enable", true);
            configDevice.put("is_audio_send_now", false);
            configDevice.put("audio_send_type", 1000);
            configDevice.put("audio_send_channel", 1);
            configDevice.put("audio_send_sample_rate", 8000);
            configDevice.put("audio_send_bits", 16);
            configDevice.put("audio_send_frames", 800);
            configDevice.put("is_video_play_enable", false);
            configDevice.put("video_play_type", 0);
            configDevice.put("video_play_width", 0);
            configDevice.put("video_play_height", 0);
            configDevice.put("video_play_fps", 0);
            configDevice.put("is_video_send_enable", true);
            configDevice.put("video_send_type", 100);
            configDevice.put("video_send_width", 640);
            configDevice.put("video_send_height", 480);
            // 15 fps here, against the 10 fps of every earlier branch in the chain.
            configDevice.put("video_send_fps", 15);
            configDevice.put("allow_sdcard_review", true);
            configDevice.put("allow_cloud_review", false);
            configDevice.put("audio_record_mute", false);
            configDevice.put("is_rf433_exist", false);
        } else if (udid.startsWith("58")) {
            // Entry for udids starting "58". Apart from identifier and model, every value equals
            // the "08" entry.
            configDevice.put("identifier", "58");
            configDevice.put("model", "KH04");
            configDevice.put("p2p", 0);
            configDevice.put("location", 0);
            configDevice.put("media_player_type", 10);
            configDevice.put("is_audio_play_enable", false);
            configDevice.put("is_audio_play_now", false);
            configDevice.put("audio_play_type", 0);
            configDevice.put("audio_play_channel", 0);
            configDevice.put("audio_play_sample_rate", 0);
            configDevice.put("audio_play_bits", 0);
            configDevice.put("audio_play_frames", 0);
            configDevice.put("is_audio_send_enable", true);
            configDevice.put("is_audio_send_now", false);
            configDevice.put("audio_send_type", 1002);
            configDevice.put("audio_send_channel", 1);
            configDevice.put("audio_send_sample_rate", 8000);
            configDevice.put("audio_send_bits", 16);
            configDevice.put("audio_send_frames", 800);
            configDevice.put("is_video_play_enable", false);
            configDevice.put("video_play_type", 0);
            configDevice.put("video_play_width", 0);
            configDevice.put("video_play_height", 0);
            configDevice.put("video_play_fps", 0);
            configDevice.put("is_video_send_enable", true);
            configDevice.put("video_send_type", 100);
            configDevice.put("video_send_width", 640);
            configDevice.put("video_send_height", 480);
            configDevice.put("video_send_fps", 10);
            configDevice.put("allow_sdcard_review", true);
            configDevice.put("allow_cloud_review", false);
            configDevice.put("audio_record_mute", false);
            configDevice.put("is_rf433_exist", false);
        } else if (udid.startsWith("5C") || udid.startsWith("5c")) {
            // First of the four "CloudIpc" entries, with "3A", "5B" and "3E". Unlike those three,
            // it plays audio with type 1002 and sends video at 15 fps rather than 25.
            configDevice.put("identifier", "5C");
            configDevice.put("model", "CloudIpc");
            configDevice.put("p2p", 0);
            configDevice.put("location", 0);
            configDevice.put("media_player_type", 10);
            configDevice.put("is_audio_play_enable", true);
            configDevice.put("is_audio_play_now", false);
            configDevice.put("audio_play_type", 1002);
            configDevice.put("audio_play_channel", 1);
            configDevice.put("audio_play_sample_rate", 8000);
            configDevice.put("audio_play_bits", 16);
            configDevice.put("audio_play_frames", 640);
            configDevice.put("is_audio_send_enable", true);
            configDevice.put("is_audio_send_now", false);
            configDevice.put("audio_send_type", 1000);
            configDevice.put("audio_send_channel", 1);
            configDevice.put("audio_send_sample_rate", 8000);
            configDevice.put("audio_send_bits", 16);
            configDevice.put("audio_send_frames", 800);
            configDevice.put("is_video_play_enable", false);
            configDevice.put("video_play_type", 0);
            configDevice.put("video_play_width", 0);
            configDevice.put("video_play_height", 0);
            configDevice.put("video_play_fps", 0);
            configDevice.put("is_video_send_enable", true);
            configDevice.put("video_send_type", 100);
            configDevice.put("video_send_width", 640);
            configDevice.put("video_send_height", 480);
            // 15 fps sets this entry apart from the other "CloudIpc" prefixes, which send at 25.
            configDevice.put("video_send_fps", 15);
            configDevice.put("allow_sdcard_review", true);
            configDevice.put("allow_cloud_review", false);
            configDevice.put("audio_record_mute", false);
            configDevice.put("is_rf433_exist", false);
        } else if (udid.startsWith("60")) {
            // Entry for udids starting "60". It has the same values as the "5C" entry except that
            // audio_record_mute is true.
            configDevice.put("identifier", "60");
            configDevice.put("model", "monitor2");
            configDevice.put("p2p", 0);
            configDevice.put("location", 0);
            configDevice.put("media_player_type", 10);
            configDevice.put("is_audio_play_enable", true);
            configDevice.put("is_audio_play_now", false);
            configDevice.put("audio_play_type", 1002);
            configDevice.put("audio_play_channel", 1);
            configDevice.put("audio_play_sample_rate", 8000);
            configDevice.put("audio_play_bits", 16);
            configDevice.put("audio_play_frames", 640);
            configDevice.put("is_audio_send_enable", true);
            configDevice.put("is_audio_send_now", false);
            configDevice.put("audio_send_type", 1000);
            configDevice.put("audio_send_channel", 1);
            configDevice.put("audio_send_sample_rate", 8000);
            configDevice.put("audio_send_bits", 16);
            configDevice.put("audio_send_frames", 800);
            configDevice.put("is_video_play_enable", false);
            configDevice.put("video_play_type", 0);
            configDevice.put("video_play_width", 0);
            configDevice.put("video_play_height", 0);
            configDevice.put("video_play_fps", 0);
            configDevice.put("is_video_send_enable", true);
            configDevice.put("video_send_type", 100);
            configDevice.put("video_send_width", 640);
            configDevice.put("video_send_height", 480);
            configDevice.put("video_send_fps", 15);
            configDevice.put("allow_sdcard_review", true);
            configDevice.put("allow_cloud_review", false);
            // The one value in which this entry differs from "5C", apart from identifier and
            // model.
            configDevice.put("audio_record_mute", true);
            configDevice.put("is_rf433_exist", false);
        } else if (udid.startsWith("5E") || udid.startsWith("5e")) {
            // The identifier is stored in lower case as "5e", unlike the upper-case identifiers of
            // the other lettered prefixes. A udid starting "5E" or "5e" both report "5e", so exact
            // comparisons on the identifier must use that spelling.
            configDevice.put("identifier", "5e");
            configDevice.put("model", "S8");
            configDevice.put("p2p", 0);
            configDevice.put("location", 0);
            configDevice.put("media_player_type", 10);
            // Audio play is disabled, yet its parameters are filled in: type 1000, one channel,
            // 8000, 16 bits, 640 frames. In this table, nonzero play fields do not imply that play
            // is enabled.
            configDevice.put("is_audio_play_enable", false);
            configDevice.put("is_audio_play_now", false);
            configDevice.put("audio_play_type", 1000);
            configDevice.put("audio_play_channel", 1);
            configDevice.put("audio_play_sample_rate", 8000);
            configDevice.put("audio_play_bits", 16);
            configDevice.put("audio_play_frames", 640);
            // The only branch that disables audio send. Its type, channel, rate, bits and frames
            // are still set to the common send values.
            configDevice.put("is_audio_send_enable", false);
            configDevice.put("is_audio_send_now", false);
            configDevice.put("audio_send_type", 1000);
            configDevice.put("audio_send_channel", 1);
            configDevice.put("audio_send_sample_rate", 8000);
            configDevice.put("audio_send_bits", 16);
            configDevice.put("audio_send_frames", 800);
            configDevice.put("is_video_play_enable", false);
            configDevice.put("video_play_type", 0);
            configDevice.put("video_play_width", 0);
            configDevice.put("video_play_height", 0);
            configDevice.put("video_play_fps", 0);
            configDevice.put("is_video_send_enable", true);
            configDevice.put("video_send_type", 100);
            // A square 480x480 frame. It is the only entry whose send width is neither 640 nor
            // 1280.
            configDevice.put("video_send_width", 480);
            configDevice.put("video_send_height", 480);
            configDevice.put("video_send_fps", 15);
            // SD-card review is off here, as in the "0A" entry.
            configDevice.put("allow_sdcard_review", false);
            configDevice.put("allow_cloud_review", false);
            configDevice.put("audio_record_mute", false);
            configDevice.put("is_rf433_exist", false);
        } else if (udid.startsWith("3A") || udid.startsWith("3a")) {
            // Case-insensitive match on "3A". Play and send both use type 1000, and video goes out
            // at 1280x720 and 25 fps, the largest frame in the table. The "3E" entry carries
            // exactly the same values, and "5B" differs only in sending 640x480.
            configDevice.put("identifier", "3A");
            configDevice.put("model", "CloudIpc");
            configDevice.put("p2p", 0);
            configDevice.put("location", 0);
            configDevice.put("media_player_type", 10);
            configDevice.put("is_audio_play_enable", true);
            configDevice.put("is_audio_play_now", false);
            configDevice.put("audio_play_type", 1000);
            configDevice.put("audio_play_channel", 1);
            configDevice.put("audio_play_sample_rate", 8000);
            configDevice.put("audio_play_bits", 16);
            configDevice.put("audio_play_frames", 640);
            configDevice.put("is_audio_send_enable", true);
            configDevice.put("is_audio_send_now", false);
            configDevice.put("audio_send_type", 1000);
            configDevice.put("audio_send_channel", 1);
            configDevice.put("audio_send_sample_rate", 8000);
            configDevice.put("audio_send_bits", 16);
            configDevice.put("audio_send_frames", 800);
            configDevice.put("is_video_play_enable", false);
            configDevice.put("video_play_type", 0);
            configDevice.put("video_play_width", 0);
            configDevice.put("video_play_height", 0);
            configDevice.put("video_play_fps", 0);
            configDevice.put("is_video_send_enable", true);
            configDevice.put("video_send_type", 100);
            // 1280x720 appears only here and in the "3E" entry.
            configDevice.put("video_send_width", 1280);
            configDevice.put("video_send_height", 720);
            configDevice.put("video_send_fps", 25);
            configDevice.put("allow_sdcard_review", true);
            configDevice.put("allow_cloud_review", false);
            configDevice.put("audio_record_mute", false);
            configDevice.put("is_rf433_exist", false);
        } else if (udid.startsWith("5B") || udid.startsWith("5b")) {
            // Case-insensitive match on "5B". Same audio settings and 25 fps as "3A" and "3E", but
            // the video frame stays at 640x480.
            configDevice.put("identifier", "5B");
            configDevice.put("model", "CloudIpc");
            configDevice.put("p2p", 0);
            configDevice.put("location", 0);
            configDevice.put("media_player_type", 10);
            configDevice.put("is_audio_play_enable", true);
            configDevice.put("is_audio_play_now", false);
            configDevice.put("audio_play_type", 1000);
            configDevice.put("audio_play_channel", 1);
            configDevice.put("audio_play_sample_rate", 8000);
            configDevice.put("audio_play_bits", 16);
            configDevice.put("audio_play_frames", 640);
            configDevice.put("is_audio_send_enable", true);
            configDevice.put("is_audio_send_now", false);
            configDevice.put("audio_send_type", 1000);
            configDevice.put("audio_send_channel", 1);
            configDevice.put("audio_send_sample_rate", 8000);
            configDevice.put("audio_send_bits", 16);
            configDevice.put("audio_send_frames", 800);
            configDevice.put("is_video_play_enable", false);
            configDevice.put("video_play_type", 0);
            configDevice.put("video_play_width", 0);
            configDevice.put("video_play_height", 0);
            configDevice.put("video_play_fps", 0);
            configDevice.put("is_video_send_enable", true);
            configDevice.put("video_send_type", 100);
            configDevice.put("video_send_width", 640);
            configDevice.put("video_send_height", 480);
            // 25 fps with a 640x480 frame is a combination found only in this entry.
            configDevice.put("video_send_fps", 25);
            configDevice.put("allow_sdcard_review", true);
            configDevice.put("allow_cloud_review", false);
            configDevice.put("audio_record_mute", false);
            configDevice.put("is_rf433_exist", false);
        } else if (udid.startsWith("3E") || udid.startsWith("3e")) {
            // Case-insensitive match on "3E". Every value equals the "3A" entry except the
            // identifier, so a change to one of these two usually has to be mirrored in the other.
            configDevice.put("identifier", "3E");
            configDevice.put("model", "CloudIpc");
            configDevice.put("p2p", 0);
            configDevice.put("location", 0);
            configDevice.put("media_player_type", 10);
            configDevice.put("is_audio_play_enable", true);
            configDevice.put("is_audio_play_now", false);
            configDevice.put("audio_play_type", 1000);
            configDevice.put("audio_play_channel", 1);
            configDevice.put("audio_play_sample_rate", 8000);
            configDevice.put("audio_play_bits", 16);
            configDevice.put("audio_play_frames", 640);
            configDevice.put("is_audio_send_enable", true);
            configDevice.put("is_audio_send_now", false);
            configDevice.put("audio_send_type", 1000);
            configDevice.put("audio_send_channel", 1);
            configDevice.put("audio_send_sample_rate", 8000);
            configDevice.put("audio_send_bits", 16);
            configDevice.put("audio_send_frames", 800);
            configDevice.put("is_video_play_enable", false);
            configDevice.put("video_play_type", 0);
            configDevice.put("video_play_width", 0);
            configDevice.put("video_play_height", 0);
            configDevice.put("video_play_fps", 0);
            configDevice.put("is_video_send_enable", true);
            configDevice.put("video_send_type", 100);
            configDevice.put("video_send_width", 1280);
            configDevice.put("video_send_height", 720);
            configDevice.put("video_send_fps", 25);
            configDevice.put("allow_sdcard_review", true);
            configDevice.put("allow_cloud_review", false);
            configDevice.put("audio_record_mute", false);
            configDevice.put("is_rf433_exist", false);
        } else if (udid.startsWith("28")) {
            // Entry for udids starting "28", with the same values as "24" and "26" under model
            // "Y1". It sits after the lettered prefixes, but no other tested prefix equals "28",
            // so its place in the chain does not change which udids reach it.
            configDevice.put("identifier", "28");
            configDevice.put("model", "Y1");
            configDevice.put("p2p", 0);
            configDevice.put("location", 0);
            configDevice.put("media_player_type", 10);
            configDevice.put("is_audio_play_enable", true);
            configDevice.put("is_audio_play_now", false);
            configDevice.put("audio_play_type", 1002);
            configDevice.put("audio_play_channel", 1);
            configDevice.put("audio_play_sample_rate", 8000);
            configDevice.put("audio_play_bits", 16);
            configDevice.put("audio_play_frames", 640);
            configDevice.put("is_audio_send_enable", true);
            configDevice.put("is_audio_send_now", false);
            configDevice.put("audio_send_type", 1000);
            configDevice.put("audio_send_channel", 1);
            configDevice.put("audio_send_sample_rate", 8000);
            configDevice.put("audio_send_bits", 16);
            configDevice.put("audio_send_frames", 800);
            configDevice.put("is_video_play_enable", false);
            configDevice.put("video_play_type", 0);
            configDevice.put("video_play_width", 0);
            configDevice.put("video_play_height", 0);
            configDevice.put("video_play_fps", 0);
            configDevice.put("is_video_send_enable", true);
            configDevice.put("video_send_type", 100);
            configDevice.put("video_send_width", 640);
            configDevice.put("video_send_height", 480);
            configDevice.put("video_send_fps", 10);
            configDevice.put("allow_sdcard_review", true);
            configDevice.put("allow_cloud_review", false);
            configDevice.put("audio_record_mute", true);
            configDevice.put("is_rf433_exist", false);
        }
        // When no branch matched, the map is returned empty; this covers empty and one-character
        // udids and unknown prefixes. A caller that needs settings has to check isEmpty(), or
        // handle get returning null for a missing key, instead of assuming the keys exist.
        return configDevice;
    }
}
