/*
 * Bridges a WebRTC data channel and a protocol parser. Incoming binary messages are copied into a
 * byte array and handed to the parser, whose results (device responses, received media file
 * notices and nonzero error codes) are forwarded to the owner's Callback. Outgoing JSON strings
 * are encoded by the same parser and sent as binary. A channel must be attached with
 * setDataChannel before sends or state reports take effect; until then, sends are dropped and
 * state changes are only logged.
 */
package com.syrerix.webrtc;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.webrtc.DataChannel;

public class NaxDataChannelDefault implements DataChannel.Observer, NaxProtoParser.Callback {
    private final static String TAG = "------------------";
    private final Callback callback;
    private DataChannel dataChannel;
    /**
     * The parser reports back into this object, so the parser callbacks below run synchronously
     * inside parse.
     */
    private final NaxProtoParser protoParser = new NaxProtoParser(this);

    public boolean createLocalMediaFile(String path, Integer suffixBit) {
        // Delegates registration to the parser and returns its result unchanged.
        return protoParser.registerMediaFile(path, suffixBit);
    }

    public boolean cancelMediaFile(Integer mediaId) {
        return protoParser.cancelMediaFile(mediaId);
    }


    public interface Callback {
        void onDataChannelStateChange(DataChannel.State state);

        void onDeviceRspMessage(String msg);

        void onReceivingDeviceMediaFile(int type, String fileName);

        void onReceivingDeviceMediaFileError(int code);
    }

    public NaxDataChannelDefault(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onBufferedAmountChange(long previousAmount) {
        Log.d(TAG, "onBufferedAmountChange " + previousAmount);
    }

    @Override
    public void onMessage(DataChannel.Buffer buffer) {
        ByteBuffer data = buffer.data;
        data.order(ByteOrder.LITTLE_ENDIAN);
        // Copies the bytes up to the buffer's limit into a plain array, which is the form the
        // parser takes.
        byte[] datas = new byte[data.limit()];
        data.get(datas);

        Log.e(TAG, "dc 1 datas:" + new String(datas));

        protoParser.parse(datas);
    }

    @Override
    public void onParserDeviceRsp(String rsp) {
        if (callback != null) {
            callback.onDeviceRspMessage(rsp);
        }
    }

    @Override
    public void onParserError(int code) {
        // Code 0 is treated as no error and is not reported to the callback.
        if (code == 0) return;
        Log.e(TAG, "纳控协议模块解析返回错误码: " + code);
        if (callback != null) {
            callback.onReceivingDeviceMediaFileError(code);
        }
    }

    @Override
    public void onParserReceivingDeviceMediaFile(Integer key, int tagId, String value) {
        if (callback != null) {
            callback.onReceivingDeviceMediaFile(tagId, value);
        }
    }

    @Override
    public void onStateChange() {
        if (dataChannel == null) {
            Log.w(TAG, "onStateChange DataChannel object null");
            return;
        }

        Log.i(TAG, "onStateChange: " + dataChannel.state());

        if (callback != null) {
            callback.onDataChannelStateChange(dataChannel.state());
        }
    }

    public void sendJsonMessage(String message) {
        ByteBuffer buf = protoParser.encode(message);
        // The true flag marks the buffer as binary rather than text.
        DataChannel.Buffer bufChannel = new DataChannel.Buffer(buf, true);
        // With no channel attached, the encoded message is discarded without notice.
        if (dataChannel != null) {
            dataChannel.send(bufChannel);
        }
    }

    public void setDataChannel(DataChannel dataChannel) {
        // The previously attached channel is disposed, so it must not be used after being
        // replaced; passing null detaches and disposes the current one.
        if (this.dataChannel != null) {
            this.dataChannel.dispose();
        }
        this.dataChannel = dataChannel;
    }

}
