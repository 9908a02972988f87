/*
 * Declares Room queries on the measurements table. Single rows are found by name, and a user's
 * full list is found by uuid.
 */
package com.brarovia.atlas.laeneco.data.database.dao

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query
import android.arch.persistence.room.Update

import com.brarovia.atlas.laeneco.data.model.MeasurementDatabaseModel

import io.reactivex.Flowable

@Dao
interface MeasurementDao {

    /**
     * A row with the same primary key is deleted and the new one is inserted.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertMeasurement(measurement: MeasurementDatabaseModel)

    /**
     * Emits again when the table changes, and emits nothing while no row has this name.
     */
    @Query("SELECT * FROM measurements WHERE name = :tag")
    fun getMeasurementByName(tag: String): Flowable<MeasurementDatabaseModel>

    @Query("SELECT * FROM measurements WHERE uuid = :uuid")
    fun getMeasurementsByUserId(uuid: String): Flowable<List<MeasurementDatabaseModel>>

    @Query("DELETE FROM measurements WHERE name = :tag")
    fun deleteMeasurement(tag: String)

    @Update
    fun updateMeasurement(measurement: MeasurementDatabaseModel)
}
