/*
 * Holds shared configuration as constants and companion values: service, characteristic and
 * descriptor UUIDs, recording timings, score colour bands, fragment tags and font asset paths. It
 * also has a helper that loads a typeface from assets and a gender enum with fixed numbers.
 */
package com.brarovia.atlas.laeneco

import android.content.Context
import android.graphics.Typeface
import java.nio.charset.Charset
import java.util.UUID

class Constants {
    companion object {
        const val LAENECO_START_NAME: String = "Laeneco"
        const val DATE_PATTERN: String = "dd.MM.yy / HH:mm"
        const val DATABASE_NAME_USERS: String = "users.db"

        const val URL_UPLOAD_FILE: String = "http://203.0.113.1:8000/api/"
        const val RETRY: Float = -2f
        const val MAX_MEASURES: Int = 10
        const val META_DATA_LENGTH: Int = 5
        const val PERMISSIONS: Int = 4
        const val SINGLE_RECORDING_DURATION_SECONDS: Int = 6
        /**
         * Derived from the seconds value: 6 * 1000 gives 6000 ms, so changing the seconds constant
         * also changes this one.
         */
        const val SINGLE_RECORDING_DURATION_MILLIS: Long = SINGLE_RECORDING_DURATION_SECONDS * 1000.toLong()
        const val CARD_FORMATION_DURATION: Long = 5 * 1000.toLong()
        const val HZ: Int = 8000
        const val INTERVAL: Int = 50
        const val VIEW_LAYER_2: Float = 10f
        const val VIEW_LAYER_3: Float = 11f

        /**
         * The characteristic UUIDs below match this service UUID except for their first group,
         * which counts up from 04831524 to 04831529.
         */
        val SERVICE_UUID: UUID = UUID.fromString("04831523-6c9d-6ca9-5d41-03ad4fff4abb")

        val CHARACTERISTIC_SENSOR_STATE_UUID: UUID = UUID.fromString("04831524-6c9d-6ca9-5d41-03ad4fff4abb")
        val CHARACTERISTIC_RECORDING_MANAGER_UUID: UUID = UUID.fromString("04831525-6c9d-6ca9-5d41-03ad4fff4abb")
        val CHARACTERISTIC_RECORDING_STATE_UUID: UUID = UUID.fromString("04831526-6c9d-6ca9-5d41-03ad4fff4abb")
        val CHARACTERISTIC_RECORD_LIST_UUID: UUID = UUID.fromString("04831527-6c9d-6ca9-5d41-03ad4fff4abb")
        val CHARACTERISTIC_LOADING_MANAGER_UUID: UUID = UUID.fromString("04831528-6c9d-6ca9-5d41-03ad4fff4abb")
        val CHARACTERISTIC_LOADING_DATA_UUID: UUID = UUID.fromString("04831529-6c9d-6ca9-5d41-03ad4fff4abb")
        val DESCRIPTOR_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        val CHARSET_ISO_8859_1: Charset = Charset.forName("ISO-8859-1")

        /**
         * A score falls into exactly one band when it lies inside one of these ranges: 0.15 is
         * GREEN, 0.3 is YELLOW, and 0.5 is RED.
         */
        val YELLOW: ClosedFloatingPointRange<Float> = 0.201f..0.4f
        val RED: ClosedFloatingPointRange<Float> = 0.401f..1.0f
        val GREEN: ClosedFloatingPointRange<Float> = 0.0f..0.2f

        const val CHANGE_FRAGMENT: String = "FRAGMENT_CHANGE"
        const val FRAGMENT_MAIN: String = "MAIN"
        const val FRAGMENT_REGISTER: String = "REGISTER"
        const val FRAGMENT_RECORDER: String = "RECORDER"
        const val FRAGMENT_CARD: String = "DIAG_CARD"
        const val FRAGMENT_ADD_USER: String = "ADD_USER"
        const val FRAGMENT_GUIDE: String = "GUIDE"
        const val FRAGMENT_AGREEMENT: String = "AGREEMENT"

        const val EXPRESS: String = "express"
        const val FULL: String = "full"
        const val MAX_NAME_LENGTH: Int = 100

        const val EXO_2_BOLD: String = "fonts/Exo2-Bold.ttf"
        const val EXO_2_REGULAR: String = "fonts/Exo2-Regular.ttf"
        const val EXO_2_MEDIUM: String = "fonts/Exo2-Medium.ttf"

        /**
         * Creates a new Typeface from the app's assets on each call. The name should be one of the
         * EXO_2 paths above, because createFromAsset throws when the asset cannot be found.
         */
        fun getTypeface(context: Context, name: String): Typeface = Typeface.createFromAsset(context.assets, name)
    }

    /**
     * Each gender carries an explicit integer in number, 0 for MALE and 1 for FEMALE, rather than
     * relying on its ordinal.
     */
    enum class GENDER(val number: Int) {
        MALE(0),
        FEMALE(1)
    }
}
