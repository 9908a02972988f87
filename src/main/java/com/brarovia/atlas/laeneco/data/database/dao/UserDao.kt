/*
 * Declares Room access to the users table, where rows are looked up and deleted by uuid.
 */
package com.brarovia.atlas.laeneco.data.database.dao

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.Query

import com.brarovia.atlas.laeneco.data.model.UserDatabaseModel

import io.reactivex.Flowable
import io.reactivex.Single

@Dao
interface UserDao {

    /**
     * The default conflict strategy aborts, so inserting a user whose primary key already exists
     * throws.
     */
    @Insert
    fun insertUser(user: UserDatabaseModel)

    @Query("SELECT * FROM users")
    fun getAllUsers(): Flowable<List<UserDatabaseModel>>

    @Query("DELETE FROM users WHERE uuid = :uuid")
    fun deleteUser(uuid: String)

    @Query("SELECT * FROM users WHERE uuid = :uuid")
    fun getUserById(uuid: String): Single<UserDatabaseModel>
}
