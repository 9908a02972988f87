/*
 * Defines the Room database that holds the measurement and user tables, and hands out one DAO for
 * each.
 */
package com.brarovia.atlas.laeneco.data.database

import android.arch.persistence.room.Database
import android.arch.persistence.room.RoomDatabase

import com.brarovia.atlas.laeneco.data.database.dao.MeasurementDao
import com.brarovia.atlas.laeneco.data.database.dao.UserDao
import com.brarovia.atlas.laeneco.data.model.MeasurementDatabaseModel
import com.brarovia.atlas.laeneco.data.model.UserDatabaseModel

/**
 * Changing either entity's columns requires raising version above 1 and telling Room how to
 * migrate.
 */
@Database(entities = [MeasurementDatabaseModel::class,
    UserDatabaseModel::class], version = 1)
abstract class UserDataBase : RoomDatabase() {

    abstract fun measurementDao(): MeasurementDao

    abstract fun userDao(): UserDao
}
