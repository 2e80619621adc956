/*
 * Parses a recording catalogue XML with SAX into a nested map on the shared client: date string to
 * two-digit hour to a list of two-digit minute strings. A video element starts a fresh tree, and
 * each catalogue element selects the current date through rootPath. Each option element after it
 * fills one hour under that date, so options depend on the catalogue element that comes before
 * them.
 */
package com.syrerix.rtc.net;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds the recording catalogue (date → hour → minutes) into the {@code
 * fileTree} of a {@link LiveClientBase}.
 */
public final class CatalogueXmlHandler extends DefaultHandler {

  public final LiveClientBase catalogue;

  public CatalogueXmlHandler(final LiveClientBase catalogue) {
    super();
    this.catalogue = catalogue;
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    // Closing tags need no handling.
    if ("video".equals(qName)) {
    } else if ("catalogue".equals(qName)) {
    } else if ("option".equals(qName)) {
    }
    super.endElement(uri, localName, qName);
  }

  @Override
  public void startElement(
      final String uri,
      final String localName,
      final String qName,
      final Attributes attributes)
      throws SAXException {
    if ("video".equals(qName)) {
      catalogue.fileTree = new HashMap<>();   /*< When rebuild, fileTree will reset */
    } else if ("catalogue".equals(qName)) {
      final String date = attributes.getValue("date");
      int length = date.length();
      // Any non-digit character skips this date and clears rootPath, so its options are dropped.
      while (--length >= 0) {
        if (!Character.isDigit(date.charAt(length))) {
          catalogue.rootPath = null;
          return;
        }
      }
      catalogue.rootPath = date;
      // hNumb only sizes a new hour map; an existing entry for the date is kept, so a repeated
      // date merges into it.
      final int hNumb = Integer.parseInt(attributes.getValue("hNumb"));
      if (!catalogue.fileTree.containsKey(catalogue.rootPath)) {
        final HashMap<String, List<String>> hourMap = new HashMap<>(hNumb);
        catalogue.fileTree.put(catalogue.rootPath, hourMap);
      }
    } else if ("option".equals(qName)) {
      // match "0" to "00" , "1" -> "01", "11" -> "11".
      final String hovBuf = attributes.getValue("hours");
      int length = hovBuf.length();
      // Hours with non-digit characters are ignored silently, while hours longer than two digits
      // are logged and then ignored.
      while (--length >= 0) {
        if (!Character.isDigit(hovBuf.charAt(length))) {
          return;
        }
      }
      if (2 < hovBuf.length()) {
        SyrerixLog.logger.warn("xml小时字符串异常:" + hovBuf);
        return;
      }
      final String hours = hovBuf.length() == 1 ? "0" + hovBuf : hovBuf;
      final String minBin = attributes.getValue("minBin");
      // When rootPath was cleared by a bad date, or no date came before, this lookup fails and the
      // option is dropped.
      if (catalogue.fileTree.containsKey(catalogue.rootPath)) {
        final Map<String, List<String>> hourMap = catalogue.fileTree.get(catalogue.rootPath);
        assert hourMap != null;
        // The first option for an hour wins; later options for the same hour are ignored.
        if (!hourMap.containsKey(hours)) {
          final List<String> tempMinList = new ArrayList<>();
          try {
            // Each set bit i of minBin marks minute i.
            final long bin = Long.parseLong(minBin);
            for (int i = 0; i < 64; ++i) {
              // For example, minBin "5" is binary 101, which gives minutes "00" and "02".
              if (1 == ((bin & (1L << i)) >> i)) {
                tempMinList.add(String.format(Locale.US, "%02d", i));
              }
            }
          } catch (final NumberFormatException e) {
            SyrerixLog.logger.warn(e.getLocalizedMessage());
          } finally {
            // The list is stored even when minBin fails to parse, which leaves that hour with no
            // minutes.
            hourMap.put(hours, tempMinList);
          }
        }
      }
    }
    super.startElement(uri, localName, qName, attributes);
  }
}
