/*
 * Base state for a device session: device identity, stream settings, listener callbacks and the
 * recording catalogue, with many abstract operations left to subclasses. The catalogue is filled
 * by running parseXml with this session's xmlHandler, which writes into catalogues and
 * catalogueDate. listEntries then reads it back as a newest-first list of record names for one
 * date.
 */
package app.p2p;

import ApLog.Logger;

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
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

public abstract class LiveSession {

    /**
     * Always true, so the assert statements below pass without evaluating their null checks.
     */
    private static final boolean assertionsDisabled = true;

    public final String deviceId;

    public final String deviceModel;

    public final String deviceName;

    public String sessionId;
    public String deviceNo;
    /**
     * Date of the catalogue element being parsed, set by XmlCatalogueHandler, or null when that
     * date held a non-digit; option elements file their minutes under it.
     */
    public String catalogueDate;

    public int streamState;

    public int streamType;

    /**
     * 接收的数据包中累计的字节/Byte数
     */
    public int bufferSize;

    public int mediaType;

    public int retransmissionMode;
    public int photoCount;
    public boolean dualStream;
    public boolean singleLane;

    public INaxGSensorListener sensorListener;
    public ISyrerixAudioData audioListener;
    public ISyrerixLiveListener liveListener;
    public ISyrerixPlaybackListener playbackListener;

    /**
     * Static, so one video data sink is shared by every session object.
     */
    public static ISyrerixVideoData videoData;

    /**
     * 日期 key
     * - 小时 key
     * -- 分钟列表
     */
    public HashMap catalogues;

    /**
     * Bound to this session, so parsing with it fills this session's catalogues.
     */
    public final XmlCatalogueHandler xmlHandler = new XmlCatalogueHandler(this);

    public LiveSession(String deviceId, String deviceName, String deviceModel) {
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.deviceModel = deviceModel;
    }

    /**
     * Every method from here to handleIntText is abstract and must be supplied by a concrete
     * subclass.
     */
    public abstract void sendText(String text);

    public abstract void setTriple(String ssid, String password, String user);

    public abstract void setStringPair(String target, String apPassword);

    public abstract void setIntParam(String deviceId, int albumPageId, int albumJpegId);

    public abstract void setFloatParam(String host, int port, float factor);

    public abstract void sendPacket(byte[] data, short cmd);

    public abstract void sendCommand(int date, int hours, int minute, String deviceId);

    public abstract void setKey(String deviceTarget);

    public abstract void setIntKey(int moveAlert, String target);

    public abstract void sendControl(int date, int hours, int minute, Integer udpPlayback, Integer udpPlaybackSeq, String deviceId);

    public abstract void sendIntText(int albumPageId, String deviceId);

    public abstract void setState(int state);

    public abstract int getState();

    public abstract void startStream();

    public abstract void startPlaybackAt(int date, int hours, int minute, String deviceId);

    public abstract void startIntText(int albumPageId, String deviceId);

    public abstract void startTask(String deviceId);

    public abstract void startPair(String ssid, String password);

    public abstract void stopStream();

    public abstract void stopIntText(int date, String deviceId);

    public abstract void pauseStream();

    public abstract void pauseIntText(int instLed, String target);

    public abstract void pauseTask(String deviceId);

    public abstract void resumeIntText(int ledEI, String target);

    public abstract void resumeTask(String target);

    public abstract void resetStream();

    public abstract void resetIntText(int irLed, String target);

    public abstract void resetTask(String deviceId);

    public abstract void seekIntText(int motorState, String target);

    public abstract void seekTask(String json);

    public abstract void controlIntText(int rf433Dev, String target);

    public abstract void controlTask(String target);

    public abstract void notifyIntText(int moveGrade, String target);

    public abstract void notifyTask(String target);

    public abstract void reportIntText(int sdMoveMode, String target);

    public abstract void reportTask(String deviceId);

    public abstract void deliverIntText(int code, String target);

    public abstract void deliverTask(String target);

    public abstract void emitIntText(int mirrorFlip, String target);

    public abstract void emitTask(String target);

    public abstract void logIntText(int camId, String target);

    public abstract void logTask(String deviceId);

    public abstract void handleIntText(int speedGrade, String target);

    /**
     * Parses the first length bytes of xml, letting the handler collect what it finds. Returns
     * true on a full parse, and false after logging on a configuration, SAX or I/O error.
     */
    public static boolean parseXml(byte[] xml, int length, XmlCatalogueHandler handler) {
        try {
            // 创建一个SAXParserFactory实例
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // 创建一个SAXParser实例
            SAXParser parser = factory.newSAXParser();
            // 创建一个XMLReader实例
            XMLReader reader = parser.getXMLReader();
            // 禁止解析外部实体，解析器不支持时保持默认
            try {
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXNotRecognizedException | SAXNotSupportedException ignored) {
            }
            // 设置事件处理器
            reader.setContentHandler(handler);
            // 解析XML文档
            ByteArrayInputStream bIn = new ByteArrayInputStream(xml, 0, length);
            reader.parse(new InputSource(bIn));
            return true;
        } catch (ParserConfigurationException | SAXException | IOException e) {
            Logger.info("\u89e3\u6790XML\u51fa\u9519 " + e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Builds record names for one date key as date + hour + minute strings, newest first: hours
     * are sorted and walked from the last, and so are the minutes within each hour. For hours "09"
     * and "14", with minutes "05" and "30" under "14" and "15" under "09", a date key d gives
     * d1430, d1405, d0915. Plain string sorting matches time order because hours and minutes are
     * stored as two digits.
     */
    public final ArrayList listEntries(String date) {
        final ArrayList listRecords = new ArrayList();
        // catalogues is null until something assigns it, such as XmlCatalogueHandler on a video
        // element; a null or empty map or an unknown date gives an empty list.
        if (null != catalogues &&
                !catalogues.isEmpty() &&
                catalogues.containsKey(date)) {
            @SuppressWarnings("unchecked")
            final Map catalogue = (Map) catalogues.get(date);
            assert assertionsDisabled || null != catalogue;
            final String[] hours = (String[]) catalogue.keySet().toArray(new String[0]);
            Arrays.sort(hours);
            // Walking from the end of the ascending sort puts the latest hour first.
            for (int h = hours.length - 1; h >= 0; h--) {
                final String hour = hours[h];
                if (catalogue.containsKey(hour)) {
                    @SuppressWarnings("unchecked")
                    final List minutes = (List) catalogue.get(hour);
                    assert assertionsDisabled || null != minutes;
                    final String[] mins = (String[]) minutes.toArray(new String[0]);
                    Arrays.sort(mins);
                    for (int m = mins.length - 1; m >= 0; m--) {
                        final String min = mins[m];
                        listRecords.add(String.format(Locale.getDefault(),
                                "%s%s%s",
                                date, hour, min
                        ));
                    }
                }
            }
        }
        return listRecords;
    }

    private final static char[] hex = "0123456789abcdef".toCharArray();
}
