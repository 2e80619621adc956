/*
 * Static helpers shared by the SDK for hex and byte conversion, random values, time, size and date
 * strings, file paths, storage state, file URIs and display unit conversion. Every method is
 * static and keeps no state between calls, and the private constructor blocks creating an
 * instance. The two hex printers share the hexCode table and the other helpers are independent of
 * one another. getUri builds its FileProvider authority as the package name plus ".provider", so
 * that authority must be registered for the call to succeed on Android 7.0 and later.
 */
package com.syrerix;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.FileProvider;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SyrerixUtils {
  private static final String TAG = "Syrerix";

  public static final String ALBUM_DIRECTORY = "album";
  public static final String VIDEO_DIRECTORY = "video";
  public static final String THUMBNAIL_DIRECTORY = "thumbnail";

  public static final String JPG_FILE_SUFFIX = ".jpg";
  public static final String AVI_FILE_SUFFIX = ".avi";
  public static final String MP4_FILE_SUFFIX = ".mp4";
  public static final String AVI_RECORD_DURATION = "mm:ss";
  public static final String SCREEN_SHOT_FMT = "yyyyMMddHHmmss";
  /**
   * yyyyMMdd
   */
  public static final String DATE_FMT_NO_SPLIT = "yyyyMMdd";
  /**
   * yyyy-MM-dd
   */
  public static final String DATE_FMT_SPLIT = "yyyy-MM-dd";

  private SyrerixUtils() {
    // Throwing here means even a reflective call to the constructor fails.
    throw new Error("Do not need instantiate!");
  }

  /**
   * 应用是否为可调试版本
   */
  public static boolean isDebug(Context ctx) {
    ApplicationInfo applicationInfo = ctx.getApplicationInfo();
    if (applicationInfo == null) {
      return false;
    }
    // Tests the FLAG_DEBUGGABLE bit of the manifest flags, so a null ApplicationInfo counts as not
    // debuggable.
    return (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
  }


  /**
   * 将二进制转换成十六进制, 转换指定数量的数据
   *
   * @param bytes 原始数据
   * @return 转换结构
   */
  public static String printHexBinary(byte[] bytes, int offset, int length) {
    if (bytes == null || bytes.length == 0) {
      return "";
    }

    if (length > bytes.length) {
      return "";
    }

    // Each byte becomes two lowercase hex digits and a space, read from hexCode with the high
    // nibble first. For example, 0x3A gives "3a " and -1 gives "ff ". Reading starts at offset,
    // while only length is compared with the array size.
    final StringBuilder stringBuilder = new StringBuilder(bytes.length * 2);
    for (int i = 0; i < length; i++, offset++) {
      byte b = bytes[offset];
      stringBuilder
          .append(hexCode[(b >> 4) & 0xF])
          .append(hexCode[b & 0xF])
          .append(" ");
    }

    return stringBuilder.toString();
  }

  public static String printHexBinary(short[] data, int offset, int length) {
    if (data == null || data.length == 0) {
      return "";
    }

    if (length > data.length) {
      return "";
    }

    final StringBuilder sbu = new StringBuilder(data.length);
    for (int i = offset; i < length; i++) {
      // Masking with 0xffff keeps negative shorts from printing as eight digits, so (short) -2
      // prints as "0xfffe" and not "0xfffffffe".
      sbu.append("0x")
          .append(Integer.toHexString(data[i] & 0xffff))
          .append(" ");
    }
    return sbu.toString();
  }

  private static final char[] hexCode = "0123456789abcdef".toCharArray();

  public static short[] toShortArray(byte[] src) {
    // Bytes are paired big-endian and an odd trailing byte is dropped, so {0x12, 0x34, 0x56} gives
    // the single short 0x1234.
    int count = src.length >> 1;
    short[] dest = new short[count];
    for (int i = 0; i < count; i++) {
      // The low byte is masked with 0xff so that its sign bits cannot overwrite the high byte when
      // it is OR-ed in.
      dest[i] = (short) ((src[i * 2] << 8 | src[2 * i + 1] & 0xff));
    }
    return dest;
  }

  public static byte[] toByteArray(short[] src, int count) {
    // Reverses toShortArray for the first count shorts, high byte first, so the output holds 2 *
    // count bytes.
    byte[] dest = new byte[count << 1];
    for (int i = 0; i < count; i++) {
      dest[i * 2] = (byte) (src[i] >> 8);
      dest[i * 2 + 1] = (byte) (src[i] >> 0);
    }

    return dest;
  }


  /**
   * 获取随机字符串
   *
   * @param length 随机字符串长度
   * @return 随机字符串
   */
  public static String getStringRandom(int length) {
    String val = "";
    // Each position is a letter or a digit with equal odds, and a letter is then upper case (65)
    // or lower case (97) with equal odds. A length of zero or less returns "".
    Random random = new Random();
    //参数length，表示生成几位随机数
    for (int i = 0; i < length; i++) {
      String charOrNum = random.nextInt(2) % 2 == 0 ? "char" : "num";
      //输出字母还是数字
      if ("char".equalsIgnoreCase(charOrNum)) {
        //输出是大写字母还是小写字母
        int temp = random.nextInt(2) % 2 == 0 ? 65 : 97;
        val += (char) (random.nextInt(26) + temp);
      } else if ("num".equalsIgnoreCase(charOrNum)) {
        val += String.valueOf(random.nextInt(10));
      }
    }
    return val;
  }

  /**
   * 判断集合是否为空
   *
   * @param collection 指定的集合
   * @return true, null 或空 <br>
   * false, 不为null或不为空
   */
  public static boolean isNullOrEmpty(Collection collection) {
    return collection == null || collection.isEmpty();
  }

  /**
   * 返回一个随机数
   *
   * @param endNum 随机数上界(不包含)
   * @return 如果上界小于等于0, 则返回0; 如果大于0, 则返回 0 ~ 上界(不包含)之间的随机数
   */
  public static int getNum(int endNum) {
    if (endNum > 0) {
      Random random = new Random();
      return random.nextInt(endNum);
    }
    return 0;
  }

  /**
   * 返回一个随机数
   *
   * @param startNum 起始值，其实随机数
   * @param endNum   随机数上界(不包含)
   * @return 如果 endNum <= startNum, 则返回0;<br/>
   * 如果 endNum > startNum, 则返回 startNum ~ endNum 之间的随机数
   */
  public static int getNum(int startNum, int endNum) {
    if (endNum > startNum) {
      Random random = new Random();
      // The result runs from startNum up to endNum - 1, so (5, 8) yields 5, 6 or 7. When endNum is
      // not above startNum the result is 0, even if startNum is not zero.
      return random.nextInt(endNum - startNum) + startNum;
    }
    return 0;
  }

  public static String intToIp(int i) {
    return (i & 0xFF) + "." +
        ((i >> 8) & 0xFF) + "." +
        ((i >> 16) & 0xFF) + "." +
        (i >> 24 & 0xFF);
  }

  /**
   * 检测本地文件路径, 如果文件路径不存在, 则创建文件路径
   *
   * @param path 本地文件路径
   */
  public static void checkPath(String path) {
    File mFile = new File(path);
    if (!mFile.exists()) {
      // mkdirs also creates missing parent directories, and a failure is only logged, never
      // thrown.
      if (!mFile.mkdirs()) {
        SyrerixLog.w(TAG, "create path fail");
      }
    }
  }

  public static String generateTime(long position) {
    // position is in milliseconds, so 125000 gives 125 s, which prints as "02:05". Minutes are not
    // capped at 59, so 100 minutes prints as "100:00".
    int totalSeconds = (int) (position / 1000);
    int seconds = totalSeconds % 60;
    int minutes = (totalSeconds / 60);
    return minutes > 99 ? String.format(Locale.getDefault(), "%d:%02d", minutes, seconds)
        : String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
  }

  public static String getFormatSize(int size) {
    long size1 = size;
    // The thresholds are powers of 1024 and the results are floored, so 2048 gives "2KB/s" and
    // 3,000,000 gives "2MB/s". Negative values and values from 1024^3 upward return "".
    if (size1 >= 0 && size1 < 1024) {
      return size1 + "Kb/s";
    } else if (size1 >= 1024 && size1 < 1024 * 1024) {
      return Long.toString(size1 / 1024) + "KB/s";
    } else if (size1 >= 1024 * 1024 && size1 < 1024 * 1024 * 1024) {
      return Long.toString(size1 / (1024 * 1024)) + "MB/s";
    } else {
      return "";
    }
  }

  public static String getCurFormatTime() {
    // The pattern is 24-hour clock hours and minutes in the default locale.
    SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
    return dateFormat.format(new Date(System.currentTimeMillis()));
  }

  public static byte[] hex2Bytes(String hex) {
    if (hex == null || hex.equals("")) {
      return null;
    }
    // Only lowercase digits are accepted: "0a1f" becomes {0x0A, 0x1F}, while "0A" returns null.
    // With an odd length, the last character is ignored.
    int len = (hex.length() / 2);
    char[] hexs = hex.toCharArray();
    byte[] bytes = new byte[len];
    int high = 0;
    int low = 0;
    for (int i = 0; i < len; i++) {
      high = "0123456789abcdef".indexOf(hexs[2 * i]);
      low = "0123456789abcdef".indexOf(hexs[2 * i + 1]);
      if (high == -1 || low == -1) {
        return null;
      }
      bytes[i] = (byte) (high << 4 | low);
    }
    return bytes;
  }

  /* Checks if external storage is available for read and write */
  public static boolean isExternalStorageWritable() {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /* Checks if external storage is available to at least read */
  public static boolean isExternalStorageReadable() {
    String argState = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(argState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(argState);
  }

  public static boolean fileIsExists(String strFile) {
    try {
      File f = new File(strFile);
      // Any exception, such as a null path, is printed and reported as false.
      if (!f.exists()) {
        return false;
      }

    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }


  public static Uri getUri(Context appContext, String filePath) {
    Uri uri = null;
    File file = new File(filePath);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//如果版本不低于7.0
      try {
        // Any exception from getUriForFile is printed and leaves uri null, so callers must handle
        // a null return.
        uri = FileProvider.getUriForFile(appContext, appContext.getPackageName() + ".provider", file);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      uri = Uri.fromFile(file);
    }
    return uri;
  }


  /**
   * 使用SimpleDateFormat格式化日期
   *
   * @param date         需要格式化    的日期时间字符串
   * @param srcFmtString 当前格式化String
   * @param dstFmtString 需要转换的String
   * @return String
   * @description 使用SimpleDateFormat格式化日期
   */
  public static String formatDate(String date, String srcFmtString, String dstFmtString) {
    // The string is parsed with the source pattern and formatted again with the target pattern,
    // for example DATE_FMT_NO_SPLIT to DATE_FMT_SPLIT. A parse failure returns "".
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(srcFmtString, Locale.getDefault());

    Date dateToFormat;
    try {
      dateToFormat = simpleDateFormat.parse(date);
    } catch (ParseException e) {
      e.printStackTrace();
      return "";
    }

    simpleDateFormat = new SimpleDateFormat(dstFmtString, Locale.getDefault());
    return simpleDateFormat.format(dateToFormat);
  }


  /**
   * 检查字符串是否满足日期规则，例如：1997-03-27
   */
  public static boolean checkDateValid(String dateStr) {
    // Only the shape of the digits is checked, so a month of 13 still matches.
    String regEx = "\\d{4}-\\d{2}-\\d{2}";
    Pattern p = Pattern.compile(regEx);
    Matcher m = p.matcher(dateStr);
    return m.matches();
  }


  /**
   * 将多少秒转换为 00:03:59 或者 01:13 的格式
   *
   * @param seconds 多少秒
   * @return 返回结果
   */
  public static String formatSeconds(long seconds) {
    // Hours appear only from 3600 s upward: 59 gives "00:59", 239 gives "03:59" and 4439 gives
    // "01:13:59".
    return seconds <= 0 ? "00:00" :
        (seconds < 60 ? String.format(Locale.getDefault(), "00:%02d", seconds % 60) :
            (seconds < 3600 ? String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60) :
                String.format(Locale.getDefault(), "%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60)));
  }


  /**
   * 根据手机的分辨率从 dp(像素) 的单位转成为 px
   */
  public static int dp2px(Context context, float dipValue) {
    final float scale = context.getResources().getDisplayMetrics().density;
    // Adding 0.5 before the int cast rounds positive values to the nearest pixel, so 10 dp at
    // density 2.75 gives 27.5 + 0.5, which truncates to 28.
    return (int) (dipValue * scale + 0.5f);
  }

  /**
   * 根据手机的分辨率从 px(像素) 的单位转成为 dp
   */
  public static int px2dp(Context context, int pxValue) {
    final float scale = context.getResources().getDisplayMetrics().density;
    return (int) (pxValue / scale + 0.5f);
  }

  /**
   * 根据手机的分辨率将px（像素）转成为 sp
   */
  public static int px2sp(Context context, float pxValue) {
    // The sp conversions use scaledDensity, so they follow the user's font size setting, while the
    // dp conversions use plain density.
    final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
    return (int) (pxValue / fontScale + 0.5f);
  }

  /**
   * 根据手机的分辨率从sp 的单位转成为 px(像素)
   */
  public static int sp2px(Context context, float spValue) {
    final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
    return (int) (spValue * fontScale + 0.5f);
  }
}
