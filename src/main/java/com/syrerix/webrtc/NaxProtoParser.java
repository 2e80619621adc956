/*
 * Frames and unframes a little-endian binary protocol whose frames start with a 16-byte header:
 * version, hType, flag, mediaId, frameLen and dataLen, followed by the payload. The encode methods
 * write one frame into a shared send buffer. parse queues each received frame onto a single worker
 * thread, which reads the header and dispatches on version, then hType, then flag. JSON messages
 * are reassembled and handed to the callback as strings, while file payloads are appended to
 * output streams the caller must first open with registerMediaFile under the same mediaId. The
 * mediaFiles map and canceledMediaIds set are shared between the worker and caller threads and are
 * both guarded by the mediaFiles monitor.
 */
package com.syrerix.webrtc;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NaxProtoParser {
    /**
     * May be null; every call site checks it first, so a parser without a callback only logs and
     * drops results.
     */
    private final Callback callback;
    private static final String TAG = "Syrerix";

    /**
     * Caps an outgoing frame at 10240 bytes, so encode can carry at most 10224 payload bytes after
     * the 16-byte header; a larger payload makes ByteBuffer.put throw BufferOverflowException.
     */
    private static final int MAX_SEND_BUFFER_SIZE = 10 * 1024;
    // make sure the receive buffer is big enough
    private static final int MAX_RECEIVE_BUFFER_SIZE = 1024 * 1024;
    /**
     * Reused by every encode call, so the returned buffer is only valid until the next encode.
     */
    private final ByteBuffer sendBuffer;
    /**
     * Holds one incoming frame at a time; parse clears it on every exit path, so no bytes carry
     * over between calls.
     */
    private final ByteBuffer receiveBuffer;
    /**
     * Maps a mediaId to its open output file. Its own monitor also guards canceledMediaIds,
     * because registration and cancellation run on caller threads while packets are written on the
     * worker.
     */
    private final Map<Integer, NaxMediaFile> mediaFiles;
    /**
     * Holds ids that were cancelled and not yet registered again; packets for these ids are
     * ignored instead of raising errors.
     */
    private final Set<Integer> canceledMediaIds;
    /**
     * Parse results arrive on the worker thread, but errors raised inside registerMediaFile arrive
     * on the caller's thread. The codes used below are 1001 for JSON reassembly failure, 1002 for
     * an error packet, 1003 for an unknown hType, 1004 for an unknown flag, and 10001 to 10003 for
     * file transfer failures.
     */
    public interface Callback {
        /**
         * On parse error
         * @param errCode error code
         */
        void onParserError(int errCode);

        /**
         * On parse device json response
         * @param deviceRsp device json response
         */
        void onParserDeviceRsp(String deviceRsp);

        /**
         * On receiving device media file
         * @param mediaId media file id
         * @param state media state: 0-finished receiving, 1-receiving
         * @param pro receiving progress
         */
        void onParserReceivingDeviceMediaFile(Integer mediaId, int state, String pro);

    }

    private final ExecutorService executorService;
    /**
     * Accumulates a multi-packet JSON message and is null when none is in progress, so middle and
     * last packets with no first packet are ignored. Only the worker thread touches it.
     */
    private ByteBuffer jsonBuffer;

    public NaxProtoParser(Callback cb) {
        byte[] sendBuffer = new byte[MAX_SEND_BUFFER_SIZE];
        byte[] receiveBuffer = new byte[MAX_RECEIVE_BUFFER_SIZE];

        this.sendBuffer = ByteBuffer.wrap(sendBuffer);
        this.receiveBuffer = ByteBuffer.wrap(receiveBuffer);
        this.mediaFiles = new HashMap<>();
        this.canceledMediaIds = new HashSet<>();

        this.callback = cb;

        // the default endian is BigEndian
        this.sendBuffer.order(ByteOrder.LITTLE_ENDIAN);
        this.receiveBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // A single worker keeps received frames in submission order and confines receiveBuffer and
        // jsonBuffer to one thread.
        executorService = Executors.newSingleThreadExecutor();
    }

    /**
     * Builds a version-0 frame with flag 0 (single packet) and mediaId 0. The payload length goes
     * into both frameLen and dataLen because the whole payload travels in this one frame. The
     * returned buffer is flipped for reading.
     */
    public ByteBuffer encode(byte[] data) {
        sendBuffer.clear();
        sendBuffer.order(ByteOrder.LITTLE_ENDIAN);
        sendBuffer.put((byte) 0);
        // hType 51: binary data
        sendBuffer.putShort((short) 51);
        sendBuffer.put((byte) 0);
        sendBuffer.putInt(0);
        sendBuffer.putInt(data.length);
        sendBuffer.putInt(data.length);
        sendBuffer.put(data);
        sendBuffer.flip();
        return sendBuffer;
    }

    /**
     * Uses the same layout with hType 0. The lengths count the bytes from getBytes, which uses the
     * platform default charset, so they can exceed data.length() for non-ASCII text. The byte
     * order stays little-endian because clear does not reset it.
     */
    public ByteBuffer encode(String data) {
        sendBuffer.clear();

        sendBuffer.put((byte) 0);
        // hType 0: json text
        sendBuffer.putShort((short) 0);
        sendBuffer.put((byte) 0);
        sendBuffer.putInt(0);
        byte[] jsonBytes = data.getBytes();
        sendBuffer.putInt(jsonBytes.length);
        sendBuffer.putInt(jsonBytes.length);
        sendBuffer.put(jsonBytes);
        sendBuffer.flip();
        return sendBuffer;
    }

    /**
     * 关闭文件输出流
     */
    private void closeMediaFile(NaxMediaFile mediaFile, boolean quiet) {
        if (mediaFile == null)
            return;

        // Nulls the stream after closing it, so a later call on the same entry does not close it
        // twice.
        if (mediaFile.fos != null) {
            try {
                mediaFile.fos.close();
            } catch (IOException e) {
                Log.w(TAG, "Close media file exception: " + e.getLocalizedMessage());
            }
            mediaFile.fos = null;
        }

        // Only quiet mode deletes the file. cancelMediaFile uses it to discard a partial download,
        // while the last-packet failure path passes false and keeps what was written.
        if (quiet && mediaFile.file != null && mediaFile.file.exists()) {
            if (!mediaFile.file.delete()) {
                Log.w(TAG, "Delete partial media file failed: " + mediaFile.file.getAbsolutePath());
            }
        }
    }

    /**
     * 根据媒体文件id获取文件
     * @param mediaId 媒体文件id
     * @return 媒体文件
     */
    private NaxMediaFile getMediaFile(Integer mediaId) {
        synchronized (mediaFiles) {
            return mediaFiles.get(mediaId);
        }
    }

    /**
     * Formats part/total as a percentage with exactly two decimals in the default locale, e.g.
     * 1000 of 3000 gives 33.33%. A missing or non-positive total yields 0% instead of dividing by
     * zero.
     */
    private String getRatio(Double part, Double total) {
        if (part == null || total == null || total <= 0) {
            return "0%";
        }
        NumberFormat numberFormat = NumberFormat.getPercentInstance();
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        return numberFormat.format((part / total));
    }

    /**
     * 是否存在指定id的媒体文件
     * @param mediaId 媒体文件id
     * @return 存在true 不存在false
     */
    private boolean hasMediaFile(Integer mediaId) {
        synchronized (mediaFiles) {
            return mediaFiles.containsKey(mediaId);
        }
    }

    /**
     * Reads canceledMediaIds under the mediaFiles lock, the same monitor held wherever the set is
     * changed.
     */
    private boolean isCanceledMediaFile(Integer mediaId) {
        synchronized (mediaFiles) {
            return canceledMediaIds.contains(mediaId);
        }
    }

    /**
     * 处理默认类型协议
     * @param protocol 协议对象
     */
    private void processDefaultProtocol(NaxProtocol protocol) {
        // Dispatches on hType. Type 51, which encode(byte[]) sends, has no case here, so receiving
        // it falls to the unknown branch.
        switch (protocol.gethType()) {
            case 100: // ping
                Log.i(TAG, "receive ping package");
                break;
            case 101: // pong
                Log.i(TAG, "receive pong package");
                break;
            case 0: // json text
                processJsonPackage(protocol);
                break;
            case 50: // media / file data
            case 52:
                processFilePackage(protocol);
                break;
            default:
                // The unknown-type warning is only logged when a callback exists.
                if (callback != null) {
                    Log.w(TAG, "Unknown HType: " + protocol.gethType());
                    callback.onParserError(1003);
                }
                break;
        }
    }

    /**
     * 处理文件及媒体类型协议包
     * @param protocol 协议对象
     */
    private void processFilePackage(NaxProtocol protocol) {
        // In each branch, a mediaId with no mapping is reported as 10001, unless the id was
        // cancelled; then the packet is dropped silently, since the device may still send after
        // cancelMediaFile.
        switch (protocol.getFlag()) {
            case -6: { // first packet of a file
                Integer mediaId = protocol.getMediaId();
                if (!hasMediaFile(mediaId)) {
                    if (isCanceledMediaFile(mediaId)) {
                        Log.i(TAG, "Ignore canceled begin file packet mediaId=" + mediaId);
                        return;
                    }
                    Log.w(TAG, "开始接收文件数据，但文件映射不存在");
                    if (callback != null) callback.onParserError(10001);
                    return;
                }

                NaxMediaFile mediaFile = getMediaFile(mediaId);
                if (mediaFile == null || mediaFile.fos == null) {
                    Log.w(TAG, "开始接收文件数据，但文件输出流不存在");
                    if (callback != null) callback.onParserError(10001);
                    return;
                }

                try {
                    byte[] data = protocol.getData();
                    Log.i(TAG, "开始接收文件........"  + data.length);
                    mediaFile.fos.write(data);
                    // Assigned, not added, so a first packet resets the running count. frameLen is
                    // treated as the whole file's size: 1000 bytes against a frameLen of 3000
                    // reports 33.33%.
                    mediaFile.fileReceiveLength = data.length;

                    if (callback != null) callback.onParserReceivingDeviceMediaFile(mediaId, 1, getRatio(mediaFile.fileReceiveLength * 1.0, protocol.getFrameLen() * 1.0));

                } catch (IOException e) {
                    // cancelMediaFile closes the stream from another thread, and writing to a
                    // closed FileOutputStream throws IOException; the cancelled check keeps that
                    // from being reported as a failure.
                    if (isCanceledMediaFile(mediaId)) {
                        Log.i(TAG, "Ignore canceled begin file write failure mediaId=" + mediaId);
                        return;
                    }
                    Log.w(TAG, "开始接收文件发生异常: " + e.getLocalizedMessage());
                    if (callback != null) callback.onParserError(10001);
                }
            }
            break;
            case -5: { // middle packet of a file
                Integer mediaId = protocol.getMediaId();
                if (!hasMediaFile(mediaId)) {
                    if (isCanceledMediaFile(mediaId)) {
                        Log.i(TAG, "Ignore canceled slice file packet mediaId=" + mediaId);
                        return;
                    }
                    Log.w(TAG, "接收文件数据分包，但文件映射不存在");
                    if (callback != null) callback.onParserError(10001);
                    return;
                }
                NaxMediaFile mediaFile = getMediaFile(mediaId);
                if (mediaFile == null || mediaFile.fos == null) {
                    Log.w(TAG, "收文件数据分包，但文件输出流不存在");
                    if (callback != null) callback.onParserError(10001);
                    return;
                }

                try {
                    byte[] data = protocol.getData();
                    Log.i(TAG, "接收文件分包........" + data.length);
                    mediaFile.fos.write(data);

                    // Accumulates, so progress grows: 1000 then 1500 bytes of a 3000-byte frameLen
                    // reports 83.33%.
                    mediaFile.fileReceiveLength += data.length;
                    long fileReceiveLength = mediaFile.fileReceiveLength;
                    if (callback != null) callback.onParserReceivingDeviceMediaFile(mediaId, 1, getRatio(fileReceiveLength * 1.0, protocol.getFrameLen() * 1.0));
                } catch (IOException e) {
                    if (isCanceledMediaFile(mediaId)) {
                        Log.i(TAG, "Ignore canceled slice file write failure mediaId=" + mediaId);
                        return;
                    }
                    Log.w(TAG, "接收文件数据分包发生异常: " + e.getLocalizedMessage());
                    if (callback != null) callback.onParserError(10002);
                }
            }
            break;
            case -4: { // last packet of a file
                Integer mediaId = protocol.getMediaId();
                if (!hasMediaFile(mediaId)) {
                    if (isCanceledMediaFile(mediaId)) {
                        Log.i(TAG, "Ignore canceled end file packet mediaId=" + mediaId);
                        return;
                    }
                    Log.w(TAG, "结束接收文件数据，但文件映射不存在");
                    if (callback != null) callback.onParserError(10001);
                    return;
                }

                // Removes the mapping before writing, so packets that arrive after the last one
                // find no entry.
                NaxMediaFile mediaFile = removeMediaFile(mediaId);
                if (mediaFile == null || mediaFile.fos == null) {
                    Log.w(TAG, "结束接收文件数据，但文件输出流不存在");
                    if (callback != null) callback.onParserError(10001);
                    return;
                }

                try {
                    byte[] data = protocol.getData();
                    Log.i(TAG, "结束接收文件........" + data.length);
                    mediaFile.fos.write(data);
                    mediaFile.fileReceiveLength = mediaFile.fileReceiveLength + data.length;
                    mediaFile.fos.close();

                    // Checks the size on disk after closing, not the counted bytes. A lost or
                    // repeated slice fails with 10003 and no completion callback.
                    long fileReceiveLen = mediaFile.file.length();
                    long protoFrameLen = protocol.getFrameLen();
                    if (protoFrameLen != fileReceiveLen) {
                        Log.w(TAG, "文件长度校验不通过: protoFrameLen: " + protoFrameLen + " fileReceiveLen: " + fileReceiveLen);
                        if (callback != null) {
                            callback.onParserError(10003);
                        }
                        return;
                    }

                    if (callback != null) callback.onParserReceivingDeviceMediaFile(mediaId, 0, getRatio(mediaFile.fileReceiveLength * 1.0, protocol.getFrameLen() * 1.0));
                } catch (IOException e) {
                    // Closes the stream but keeps the partial file, because quiet is false.
                    closeMediaFile(mediaFile, false);
                    if (isCanceledMediaFile(mediaId)) {
                        Log.i(TAG, "Ignore canceled end file write failure mediaId=" + mediaId);
                        return;
                    }
                    Log.w(TAG, "结束接收文件发生异常: " + e.getLocalizedMessage());
                    if (callback != null) callback.onParserError(10002);
                }
            }
            break;
            case 0: { // whole file in a single packet
                Integer mediaId = protocol.getMediaId();
                if (!hasMediaFile(mediaId)) {
                    if (isCanceledMediaFile(mediaId)) {
                        Log.i(TAG, "Ignore canceled single file packet mediaId=" + mediaId);
                        return;
                    }
                    Log.w(TAG, "开始接收单包文件数据，但文件映射不存在");
                    if (callback != null) callback.onParserError(10001);
                    return;
                }
                NaxMediaFile mediaFile = getMediaFile(mediaId);
                if (mediaFile == null || mediaFile.fos == null) {
                    Log.w(TAG, "开始接收单包文件数据，但文件输出流不存在");
                    if (callback != null) callback.onParserError(10001);
                    return;
                }

                try {
                    byte[] data = protocol.getData();
                    Log.i(TAG, "开始接收单包文件........" + data.length);
                    mediaFile.fos.write(data);
                    mediaFile.fileReceiveLength = data.length;
                    mediaFile.fos.close();

                    // Unlike the last-packet branch, this branch removes the mapping only after
                    // the write and close succeed.
                    removeMediaFile(mediaId);
                    long fileReceiveLen = mediaFile.file.length();
                    long protoFrameLen = protocol.getFrameLen();
                    if (protoFrameLen != fileReceiveLen) {
                        Log.w(TAG, "单包文件长度校验不通过: protoFrameLen: " + protoFrameLen + " fileReceiveLen: " + fileReceiveLen);
                        if (callback != null) {
                            callback.onParserError(10003);
                        }
                        return;
                    }

                    if (callback != null) callback.onParserReceivingDeviceMediaFile(mediaId, 0, getRatio(mediaFile.fileReceiveLength * 1.0, protocol.getFrameLen() * 1.0));
                } catch (IOException e) {
                    if (isCanceledMediaFile(mediaId)) {
                        Log.i(TAG, "Ignore canceled single file write failure mediaId=" + mediaId);
                        return;
                    }
                    Log.w(TAG, "开始接收单包文件发生异常: " + e.getLocalizedMessage());
                    if (callback != null) callback.onParserError(10001);
                }
            }
            break;
            case -1: // error packet
                Log.e(TAG, "接收文件数据包发生错误");
                if (callback != null) callback.onParserError(1002);
                break;
            default:
                Log.w(TAG, "HType:media file. Unknown flag: " + protocol.getFlag());
                if (callback != null) callback.onParserError(1004);
                break;
        }
    }

    /**
     * 处理 json消息协议包
     * @param protocol 协议对象
     */
    private void processJsonPackage(NaxProtocol protocol) {
        switch (protocol.getFlag()) {
            case -6: // first packet of a json message
                // Starts from an empty buffer, dropping any unfinished message. appendJsonData
                // grows it up to frameLen, which is taken as the total message size.
                jsonBuffer = ByteBuffer.allocate(0);
                jsonBuffer.order(ByteOrder.LITTLE_ENDIAN);
                if (!appendJsonData(protocol.getData(), protocol.getFrameLen())) {
                    jsonBuffer = null;
                    if (callback != null) callback.onParserError(1001);
                }
                break;
            case -5: // middle packet of a json message
                if (jsonBuffer != null) {
                    if (!appendJsonData(protocol.getData(), protocol.getFrameLen())) {
                        jsonBuffer = null;
                        if (callback != null) callback.onParserError(1001);
                    }
                }
                break;
            case -4: // last packet of a json message
                if (jsonBuffer != null) {
                    if (!appendJsonData(protocol.getData(), protocol.getFrameLen())) {
                        jsonBuffer = null;
                        if (callback != null) callback.onParserError(1001);
                        break;
                    }
                    // flip sets the limit to the bytes written. The limit is compared with
                    // frameLen, so a message missing slices fails with 1001. array() may be longer
                    // than the message, so only limit bytes are decoded.
                    jsonBuffer.flip();
                    if (callback != null) {
                        byte[] jsonBytes = jsonBuffer.array();
                        int jsonLen = jsonBuffer.limit();
                        if (jsonLen != protocol.getFrameLen()) {
                            callback.onParserError(1001);
                        } else {
                            String deviceRsp = new String(jsonBytes, 0, jsonLen);
                            callback.onParserDeviceRsp(deviceRsp);
                        }
                    }
                    // Cleared even when there is no callback, which ends the message.
                    jsonBuffer = null;
                }
                break;
            case 0: // whole json message in a single packet
                if (callback != null) {
                    // A single packet is decoded without a length check, using the platform
                    // default charset.
                    String deviceRsp = new String(protocol.getData());
                    callback.onParserDeviceRsp(deviceRsp);
                }
                break;
            case -1: // error packet
                if (callback != null) callback.onParserError(1002);
                break;
            default:
                if (callback != null) {
                    Log.w(TAG, "HType:json. Unknown flag: " + protocol.getFlag());
                    callback.onParserError(1004);
                }
                break;
        }
    }

    /**
     * Appends one slice only if the total stays at or below frameLen; a negative frameLen or too
     * much data returns false. Capacity doubles but is capped at frameLen. With frameLen 5000 and
     * 1200-byte slices, capacity grows from 0 to 1200, 2400 and 4800; a 1400-byte slice then needs
     * 5000 and gets exactly 5000 instead of 9600.
     */
    private boolean appendJsonData(byte[] data, int frameLen) {
        // Computed as a long so that position plus a large array length cannot wrap.
        long needed = (long) jsonBuffer.position() + data.length;
        if (frameLen < 0 || needed > frameLen) {
            Log.w(TAG, "Json data exceeds frame length: frameLen=" + frameLen + " needed=" + needed);
            return false;
        }
        if (needed > jsonBuffer.capacity()) {
            long grown = Math.max((long) jsonBuffer.capacity() * 2, needed);
            // The cast cannot overflow because the size is at most frameLen, and the earlier check
            // that needed is at most frameLen guarantees enough room.
            ByteBuffer larger = ByteBuffer.allocate((int) Math.min(grown, frameLen));
            larger.order(ByteOrder.LITTLE_ENDIAN);
            // flip exposes only the bytes already written, so put copies them and leaves larger
            // positioned right after them.
            jsonBuffer.flip();
            larger.put(jsonBuffer);
            jsonBuffer = larger;
        }
        jsonBuffer.put(data);
        return true;
    }

    /**
     * 处理协议主方法
     * @param protocol 协议对象
     */
    private void processProtocol(NaxProtocol protocol) {
        // Only version 0 is processed. Version 1 and unknown versions are logged and dropped
        // without an error callback.
        switch (protocol.getVersion()) {
            case 0:
                processDefaultProtocol(protocol);
                break;
            case 1:
                Log.w(TAG, "Unimplemented protocol_v1");
                break;
            default:
                Log.w(TAG, "Unknown protocol version: " + protocol.getVersion());
                break;
        }
    }

    /**
     * Returns the removed entry, or null if absent; the caller then closes the entry's stream.
     */
    private NaxMediaFile removeMediaFile(Integer mediaId) {
        synchronized (mediaFiles) {
            return mediaFiles.remove(mediaId);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Stops the worker when the parser is garbage-collected; queued frames that have not run
        // are discarded.
        executorService.shutdownNow();
        super.finalize();
    }

    /**
     * 解析协议
     * @param data 协议二进制数据
     */
    public void parse(byte[] data) {
        // parse returns at once because the work runs on the single worker, which handles frames
        // in call order. Each call must hold exactly one complete frame.
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                // Also rejects input larger than the free space, which is 1 MiB because the buffer
                // is empty at the start of each call.
                if (data == null || data.length > receiveBuffer.remaining()) {
                    Log.w(TAG, "Received data exceeds receive buffer");
                    receiveBuffer.clear();
                    return;
                }
                receiveBuffer.put(data);
                receiveBuffer.flip();

                // Fewer than 16 bytes cannot hold a header, so the input is dropped without a
                // callback.
                if (receiveBuffer.remaining() < 16) {
                    Log.w(TAG, "Received data shorter than protocol header");
                    receiveBuffer.clear();
                    return;
                }

                byte version = receiveBuffer.get();
                short hType = receiveBuffer.getShort();
                byte flag = receiveBuffer.get();
                int mediaId = receiveBuffer.getInt();
                int frameLen = receiveBuffer.getInt();
                int dataLen = receiveBuffer.getInt();

                // compact moves the bytes after the header to the front and leaves position equal
                // to their count, so pos is the payload length received. For example, 116 bytes
                // with dataLen 100 pass; 76 bytes, or two frames joined in one array, fail and are
                // dropped without an error callback.
                receiveBuffer.compact();
                int pos = receiveBuffer.position();
                if (pos != dataLen) {
                    Log.w(TAG, "消息数据需要分次回调 Buffer.pos=" + pos + " protoDataLen=" + dataLen);
                    receiveBuffer.clear();
                    return;
                }

                // flip limits reading to the dataLen payload bytes now at the start of the buffer.
                receiveBuffer.flip();
                byte[] protoData = new byte[dataLen];

                NaxProtocol protocol = new NaxProtocol()
                        .setVersion(version)
                        .sethType(hType)
                        .setFlag(flag)
                        .setMediaId(mediaId)
                        .setFrameLen(frameLen)
                        .setDataLen(dataLen)
                        .setData(protoData);
                receiveBuffer.get(protoData);
                // Cleared before dispatch, so the buffer is empty for the next queued frame even
                // if processing throws.
                receiveBuffer.clear();

                processProtocol(protocol);
            }
        });
    }

    /**
     * 注册具体的媒体文件用于数据流接收
     * @param filePath 需要接收的媒体文件存储路径
     * @param mediaId 需要接收的媒体文件id
     * @return 注册成功状态，true注册成功，false注册失败
     */
    public boolean registerMediaFile(String filePath, Integer mediaId) {
        // An empty path is reported as 10001 on the caller's thread.
        if (TextUtils.isEmpty(filePath)) {
            if (callback != null) callback.onParserError(10001);
            return false;
        }
        synchronized (mediaFiles) {
            // An id that is already being received is left alone and counted as success, so a
            // duplicate registration does not truncate the file in progress.
            if (mediaFiles.containsKey(mediaId)) {
                Log.w(TAG, "媒体文件列表接收映射已存在关系: " + mediaId);
                return true;
            }
        }

        // Create or overwrite media file
        File mediaFile = new File(filePath);
        if (mediaFile.exists()) {
            mediaFile.delete();
        }
        final NaxMediaFile naxMediaFile = new NaxMediaFile();
        naxMediaFile.file = mediaFile;

        synchronized (mediaFiles) {
            // Registering a cancelled id again clears its cancelled mark, so packets for it are
            // processed again.
            canceledMediaIds.remove(mediaId);
            try {
                // The mapping is stored only if the stream opens. On failure nothing is stored and
                // 10001 is reported.
                naxMediaFile.fos = new FileOutputStream(mediaFile);
                mediaFiles.put(mediaId, naxMediaFile);
            } catch (FileNotFoundException e) {
                Log.w(TAG, "Store media file exception: " + e.getLocalizedMessage());
                if (callback != null) {
                    callback.onParserError(10001);
                }
                return false;
            }
        }

        return true;
    }

    /**
     * Returns true even when no transfer was registered for the id; only null is refused.
     */
    public boolean cancelMediaFile(Integer mediaId) {
        if (mediaId == null) {
            return false;
        }

        NaxMediaFile mediaFile;
        synchronized (mediaFiles) {
            // Marking the id and removing the mapping happen together under the lock, so any later
            // worker check sees both the missing entry and the cancelled mark.
            canceledMediaIds.add(mediaId);
            mediaFile = mediaFiles.remove(mediaId);
        }
        // Closes outside the lock and deletes the partial file. A write already running on the
        // worker may then fail; that failure is ignored as cancelled.
        closeMediaFile(mediaFile, true);
        return true;
    }
}
