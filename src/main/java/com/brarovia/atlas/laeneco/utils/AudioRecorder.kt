/*
 * Builds a complete WAV file in memory (the standard 44-byte RIFF header, then the samples) and
 * writes it in one call. The file name comes from the measurement model and the point counter.
 */
package com.brarovia.atlas.laeneco.utils

import android.content.Context
import com.brarovia.atlas.laeneco.Constants
import com.brarovia.atlas.laeneco.data.model.MeasurementDatabaseModel
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Saves the stethoscope's samples of one point as a 16-bit PCM mono WAV file in the
 * measurement's folder.
 */
class AudioRecorder(private val model: MeasurementDatabaseModel, private val context: Context) {

    fun saveAudio(counter: Int, samples: List<Short>): File {
        // The path is a plain string join, so model.directory must end with a separator for the
        // file to land inside that folder.
        val file = File(model.directory + model.getFileName(counter, context) + ".wav")
        file.parentFile?.mkdirs()
        // Each 16-bit sample takes two bytes, so 800 samples give 1600 data bytes and a file of
        // 1644 bytes.
        val dataSize = samples.size * 2
        val buffer = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size counts everything after its own 8 bytes: 4 for "WAVE", 24 for the fmt
        // chunk and 8 for the data header make 36, plus the data.
        buffer.put("RIFF".toByteArray()).putInt(36 + dataSize).put("WAVE".toByteArray())
        // fmt body of 16 bytes: format 1 (PCM), 1 channel, the sample rate, a byte rate of rate ×
        // 2, a block align of 2 and 16 bits per sample.
        buffer.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
                .putInt(Constants.HZ).putInt(Constants.HZ * 2).putShort(2).putShort(16)
        buffer.put("data".toByteArray()).putInt(dataSize)
        samples.forEach { buffer.putShort(it) }
        // The buffer was sized exactly, so its backing array is the whole file. An existing file
        // of the same name is overwritten.
        file.writeBytes(buffer.array())
        return file
    }
}
