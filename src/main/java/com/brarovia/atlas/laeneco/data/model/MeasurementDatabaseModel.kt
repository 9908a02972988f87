/*
 * Defines the Room entity for the "measurements" table, with one row per tag. Each row holds ten
 * float readings and links to its user through the uuid column. getFileName turns a reading
 * position from 1 to 10 into a localized body-location label. The directory property builds a
 * folder path under the public Music directory from the tag.
 */
package com.brarovia.atlas.laeneco.data.model

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey
import android.content.Context
import android.os.Environment
import com.brarovia.atlas.laeneco.R
import java.io.Serializable

@Entity(tableName = "measurements")
class MeasurementDatabaseModel : Serializable {
    @ColumnInfo(name = "uuid")
    var userGuid: String = ""

    @ColumnInfo(name = "isexpress")
    var express = 0

    /**
     * The tag is the primary key, stored in the "name" column, so saving another model with the
     * same tag targets the same row. The tag also names the folder in directory.
     */
    @PrimaryKey
    @ColumnInfo(name = "name")
    var tag = ""

    /**
     * Each of the ten reading slots starts at -1f until a value is assigned.
     */
    @ColumnInfo(name = "measurement1")
    var measurement1 = -1f

    @ColumnInfo(name = "measurement2")
    var measurement2 = -1f

    @ColumnInfo(name = "measurement3")
    var measurement3 = -1f

    @ColumnInfo(name = "measurement4")
    var measurement4 = -1f

    @ColumnInfo(name = "measurement5")
    var measurement5 = -1f

    @ColumnInfo(name = "measurement6")
    var measurement6 = -1f

    @ColumnInfo(name = "measurement7")
    var measurement7 = -1f

    @ColumnInfo(name = "measurement8")
    var measurement8 = -1f

    @ColumnInfo(name = "measurement9")
    var measurement9 = -1f

    @ColumnInfo(name = "measurement10")
    var measurement10 = -1f

    /**
     * Picks the label by position through string resources, so the text follows the device
     * language. Any other position, such as 0 or 11, returns a fixed fallback string and does not
     * throw.
     */
    fun getFileName(measurementPosition: Int, context: Context): String {
        return when (measurementPosition) {
            1 -> {
                context.getString(R.string.rightChest)
            }
            2 -> {
                context.getString(R.string.leftChest)
            }
            3 -> {
                context.getString(R.string.topLeftBack)
            }
            4 -> {
                context.getString(R.string.topRightBack)
            }
            5 -> {
                context.getString(R.string.midRightBack)
            }
            6 -> {
                context.getString(R.string.midLeftBack)
            }
            7 -> {
                context.getString(R.string.lowerLeftBack)
            }
            8 -> {
                context.getString(R.string.lowerRightBack)
            }
            9 -> {
                context.getString(R.string.rightSide)
            }
            10 -> {
                context.getString(R.string.leftSide)
            }
            else -> {
                "хз"
            }
        }
    }

    /**
     * The path is rebuilt on every read, e.g. tag "a1" gives the Music directory's absolute path
     * followed by "/a1/".
     */
    val directory: String
        get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).absolutePath + "/" + tag + "/"
}
