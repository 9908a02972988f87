/*
 * Defines the Room entity for the "users" table. Each new instance gets a random primary key.
 * toString returns only the name. formatBirthDate renders the stored millisecond birth date as
 * text.
 */
package com.brarovia.atlas.laeneco.data.model

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

@Entity(tableName = "users")
class UserDatabaseModel {
    /**
     * substring(0, 22) keeps the first 22 of the UUID's 36 characters, which are 19 hex digits and
     * three hyphens.
     */
    @PrimaryKey
    @ColumnInfo(name = "uuid")
    var uuid: String = UUID.randomUUID().toString().substring(0, 22)

    @ColumnInfo(name = "name")
    var name: String = ""

    /**
     * Milliseconds since the epoch, as read by Date(birthDate), so the default 0 is the epoch
     * itself.
     */
    @ColumnInfo(name = "birthdate")
    var birthDate: Long = 0

    @ColumnInfo(name = "GENDER")
    var gender = 0

    @ColumnInfo(name = "weight")
    var weight = 0

    @ColumnInfo(name = "height")
    var height = 0

    override fun toString(): String {
        return name
    }

    // birth date formatted with the default locale and time zone
    val formatBirthDate: String
        get() {
            val date = Date(birthDate)
            // The Z adds the numeric zone offset, e.g. "1970-01-01 00:00:00 +0000" when the
            // default zone is UTC.
            val sdf: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault())
            return sdf.format(date)
        }
}
