/*
 * Abstract base for a device client. It keeps the identity passed to the constructor, holds public
 * mutable settings and listeners, and declares the callbacks and controls that subclasses
 * implement. Only two parts are concrete: parseXml runs a SAX parse over a byte range and feeds
 * the events to a CatalogueXmlHandler, and listFileNames flattens fileTree into full names in
 * descending string order. Each instance also builds its own xmlHandler, which is bound to itself,
 * for that parsing.
 */
package com.syrerix.rtc.net;

import com.syrerix.rtc.INaxGSensorListener;
import com.syrerix.rtc.ISyrerixAudioData;
import com.syrerix.rtc.ISyrerixLiveListener;
import com.syrerix.rtc.ISyrerixPlaybackListener;
import com.syrerix.rtc.ISyrerixVideoData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public abstract class LiveClientBase {
    /**
     * This field is static, so every client in the process shares one video-data listener;
     * assigning it through any instance replaces it for all of them.
     */
    public static ISyrerixVideoData videoDataListener;
    public final String deviceId;
    public final String deviceModel;
    public final String deviceToken;
    public int port;
    public int retryCount;
    public ISyrerixAudioData audioListener;
    public ISyrerixPlaybackListener playbackListener;
    public ISyrerixLiveListener liveListener;
    public int timeoutSeconds;
    public JpegFrameBuilder liveConfig;
    public INaxGSensorListener gSensorListener;
    public String rootPath;
    /**
     * listFileNames reads this raw map as channel prefix to (time-key String to List of file-name
     * Strings), and values of any other type fail there with ClassCastException.
     */
    public HashMap fileTree;
    public String token;
    public String deviceName;
    public int sessionId;
    public int channelIndex;
    public boolean playing;
    /**
     * Set to true in the static initializer, so the null guards in listFileNames always pass and
     * their AssertionError branches are never reached.
     */
    private final static boolean assertionsOff;
    /**
     * Field initializers run before the constructor body, so deviceId, deviceModel and deviceToken
     * are still null if the handler's constructor reads them from this.
     */
    public final CatalogueXmlHandler xmlHandler = new CatalogueXmlHandler(this);
    /**
     * This field and lastErrorCode are volatile, so a write on one thread is visible to readers on
     * other threads without locking; both start as null.
     */
    public volatile Integer lastStatus ;
    public volatile Integer lastErrorCode;

    public abstract int queryState();

    public abstract void setStreamQuality(int quality);

    public abstract void setPlaybackSpeed(float speed);

    public abstract void notifyMessage(String data);

    public abstract void notifyStatusChange(int code, String message);

    public abstract void onAlarmResult(int code, String message);

    public abstract void onAudioResult(int code, String message);

    public abstract void onPlaybackResult(int code, String message);

    public abstract void onVideoResult(int code, String message);

    public abstract void onSettingResult(int code, String message);

    public abstract void onStorageResult(int code, String message);

    public abstract void onTimeResult(int code, String message);

    public abstract void onUpgradeResult(int code, String message);

    public abstract void onRecordPathResult(int code, String message);

    public abstract void onCommandResult(int code, String message);

    public abstract void onAlarm(String data);

    public abstract void onAudio(String data);

    public abstract void onSetting(String data);

    public abstract void onStorage(String data);

    public abstract void onTime(String data);

    public abstract void onUpgrade(String data);

    public abstract void onAudioFrame(byte[] data, short frameType);

    public abstract void closeAll();

    public abstract void onGSensorData(String data, int type, float value);

    public abstract void onFileRecordEntry(int date, int hours, int minute, String fileName);

    public abstract void onFileRecordEntryExt(int date, int hours, int minute, String fileName, Integer channel);

    public abstract void onRecordPath(String path);

    public abstract void onUpgradeVersion(String key, String value);

    public abstract void resetState();

    public abstract void setMuted(boolean muted);

    public abstract void setRecording(boolean recording);

    public abstract void startAll();

    public abstract void stopAll();

    public abstract void onDeviceMessage(String data);

    public abstract void onDeviceReply(int code, String message);

    public abstract void onLogin(String data);

    public abstract void onLoginResult(int code, String message);

    public abstract void onPairReply(String key, String value);

    public abstract void onPtzCommand(String data);

    public abstract void onPtzResult(int code, String message);

    public abstract void onRangeReply(String data, Integer first, Integer second);

    public abstract void onTripleReply(String first, String second, String third);

    static {
        assertionsOff = true;
        "0123456789abcdef".toCharArray();
    }

    /**
     * Only the three identity fields are set here; the numeric fields start at 0, playing at false
     * and the other references at null until callers assign them.
     */
    public LiveClientBase(String deviceId, String deviceModel, String deviceToken) {
        this.deviceId = deviceId;
        this.deviceModel = deviceModel;
        this.deviceToken = deviceToken;
    }



    /**
     * Returns true only when the whole parse finishes. A configuration, SAX or I/O error is logged
     * and returns false, but the handler callbacks for whatever was parsed before the error have
     * already run. Each call creates a new factory and parser, so concurrent calls share no parser
     * state.
     */
    public static boolean parseXml(byte[] data, int length, CatalogueXmlHandler handler) {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            try {
                // With external general and parameter entities disabled, the parser does not fetch
                // outside resources that the document names.
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException ignored) {
                // the parser does not offer these features and does not resolve external entities
            }
            reader.setContentHandler(handler);
            // Only bytes 0 to length-1 are parsed; for example, length 10 over a 64-byte buffer
            // ignores the last 54 bytes. ByteArrayInputStream clamps a length that runs past the
            // array end.
            ByteArrayInputStream stream = new ByteArrayInputStream(data, 0, length);
            InputSource source = new InputSource(stream);
            reader.parse(source);
            return true;
        } catch (ParserConfigurationException | SAXException | IOException e) {
            SyrerixLog.logger.logDebug("解析XML出错 " + e.getLocalizedMessage());
            return false;
        }
    }
    /**
     * Returns a new list on every call, and the list is empty when fileTree is null, is empty, or
     * has no entry for channelPrefix. Each name joins prefix, time key and file name with no
     * separator. For example, prefix A with {0900: [a.avi, b.avi], 1000: [c.avi]} gives
     * A1000c.avi, A0900b.avi, A0900a.avi.
     */
    public final ArrayList listFileNames(String channelPrefix) {
        if (this.fileTree != null && !this.fileTree.isEmpty() && this.fileTree.containsKey(channelPrefix)) {
            ArrayList result = new ArrayList();
            Map timeline = (Map)this.fileTree.get(channelPrefix);
            if (assertionsOff || timeline != null) {
                String[] keys = (String[])timeline.keySet().toArray(new String[0]);
                // String order compares characters, not numbers, so "10" sorts before "9" and the
                // descending loop below lists "9" first.
                Arrays.sort(keys);

                for(int i = keys.length - 1; i >= 0; --i) {
                    String timeKey = keys[i];
                    if (timeline.containsKey(timeKey)) {
                        List files = (List)timeline.get(timeKey);
                        if (assertionsOff || files != null) {
                            String[] fileNames = (String[])files.toArray(new String[0]);
                            Arrays.sort(fileNames);

                            for(int j = fileNames.length - 1; j >= 0; --j) {
                                String file = fileNames[j];
                                Locale.getDefault();
                                result.add(channelPrefix + timeKey + file);
                            }
                        } else {
                            throw new AssertionError();
                        }
                    }
                }

                return result;
            } else {
                throw new AssertionError();
            }
        } else {
            return new ArrayList();
        }
    }

    public abstract void onChannelState(String data, int first, int second);

    public abstract void onFileInfo(String key, String value);

    public abstract void onRegisterResult(String key, String value);

    public abstract void onStreamStart(String devId, int date, int hours, int minute, Integer udpPlayback, Integer udpPlaybackSeq, Integer ch);

    public abstract void reportWarning(String data);

    public abstract void reportError(int code, String message);
}
