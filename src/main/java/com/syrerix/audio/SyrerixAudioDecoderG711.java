/*
 * Decodes G.711 A-law chunks to PCM, runs them through the audio manager's noise suppression,
 * plays the result and, when a client is attached, records the same PCM.
 */
package com.syrerix.audio;

public class SyrerixAudioDecoderG711 extends SyrerixAudioDecoder {

    public SyrerixAudioDecoderG711() {
    }

    public synchronized void open() {
    }

    public synchronized void close() {
    }

    public void pushData(byte[] data) {
        // Null or empty chunks are dropped without any output.
        if (data != null && data.length != 0) {
            byte[] pcmData = G711Codec.G711aDecoder(data, 0, data.length);

            // 应用噪音抑制
            byte[] processedData = SyrerixAudioManager.instance().suppressNoise(pcmData);

            // A null suppression result skips both playback and recording.
            if (processedData != null) {
                SyrerixAudioManager.instance().playWithData(processedData, 0, processedData.length);

                // 同步录制PCM数据（如果设置了NaxclowClient引用）
                if (clientRef != null) {
                    clientRef.recordAudioData(processedData);
                }
            }
        }
    }

}
