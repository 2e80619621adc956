/*
 * Fills the session's catalogue map from a SAX parse of the recording listing. A video element
 * starts a fresh map, and catalogue and option elements need one before them, since they write
 * into it. A catalogue element sets the current date and adds an hour map for it. Each later
 * option element turns a minute bitmask into two-digit minutes filed under its zero-padded hour.
 */
package app.p2p;

import ApLog.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class XmlCatalogueHandler extends DefaultHandler {

    public final LiveSession session;

    public XmlCatalogueHandler(LiveSession session) {
        this.session = session;
    }

    @Override
    public final void endElement(String uri, String localName, String qName) throws SAXException {
        if ("video".equals(qName)) {
            // pass //
        } else if ("catalogue".equals(qName)) {
            // pass //
        } else if ("option".equals(qName)) {
            // pass //
        }
        super.endElement(uri, localName, qName);
    }

    @SuppressWarnings("NumberEquality")
    @Override
    public final void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if ("video".equals(qName)) {
            session.catalogues = new HashMap<>();
        } else if ("catalogue".equals(qName)) {
            final String date = attributes.getValue("date"); // 日期 //
            // 只接受纯数字 //
            for (int i = date.length() - 1; i >= 0; i--) {
                // A non-digit anywhere clears catalogueDate, so the options that follow find no
                // entry and are skipped until the next valid catalogue.
                if (!Character.isDigit(date.charAt(i))) {
                    session.catalogueDate = null;
                    return;
                }
            }
            session.catalogueDate = date;
            // hNumb only sizes the new map; a repeated date keeps its existing hours.
            final int hNumb = Integer.parseInt(attributes.getValue("hNumb")); // 小时的数量 //
            if (!session.catalogues.containsKey(session.catalogueDate)) {
                final Map map = new HashMap(hNumb);
                session.catalogues.put(session.catalogueDate, map);
            }
        } else if ("option".equals(qName)) {
            String hours = attributes.getValue("hours"); // 小时数 //
            // 只接受纯数字 //
            for (int i = hours.length() - 1; i >= 0; i--) {
                if (!Character.isDigit(hours.charAt(i))) {
                    return;
                }
            }
            // Hours that are not all digits are silently dropped and longer than two digits are
            // logged and dropped. One digit is padded, so "9" becomes "09", keeping string sort in
            // time order.
            if (2 < hours.length()) {
                Logger.info("xml\u5c0f\u65f6\u5b57\u7b26\u4e32\u5f02\u5e38:" + hours);
                return;
            }
            if (1 == hours.length()) {
                hours = '0' + hours;
            }
            final String minBin = attributes.getValue("minBin"); // 分钟数 64bit //
            if (session.catalogues.containsKey(session.catalogueDate)) {
                //noinspection unchecked
                final Map catalogue = (Map) session.catalogues.get(session.catalogueDate);
                assert null != catalogue;
                // The first option for an hour wins; later ones for the same hour are ignored.
                if (!catalogue.containsKey(hours)) {
                    final List minuteArray = new ArrayList();
                    try {
                        final long bin = Long.parseLong(minBin);
                        // 提取每个二进制位的值 //
                        for (int i = 0; i < 64; i++) {
                            // Bits 0 to 59 map to minutes: minBin "5", binary 101, yields "00" and
                            // "02".
                            if (1 == (int) ((bin & (1L << i)) >> i)) {
                                minuteArray.add(String.format(Locale.US, "%02d", i));
                            }
                        }
                    } catch (NumberFormatException e) {
                        Logger.info(e.getLocalizedMessage());
                    } finally {
                        // Runs even when minBin does not parse, so the hour is still recorded,
                        // with an empty minute list.
                        catalogue.put(hours, minuteArray);
                    }
                }
            }
        }
        super.startElement(uri, localName, qName, attributes);
    }
}
