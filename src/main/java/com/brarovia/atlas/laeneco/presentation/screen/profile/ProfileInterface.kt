/*
 * Contract for the profile screen: two calls that start a recording run for a user id in express
 * or full mode, and reactive reads of one user, that user's measurements and all users.
 */
package com.brarovia.atlas.laeneco.presentation.screen.profile

import com.brarovia.atlas.laeneco.data.model.MeasurementDatabaseModel
import com.brarovia.atlas.laeneco.data.model.UserDatabaseModel
import io.reactivex.Flowable
import io.reactivex.Single

interface ProfileInterface {

    fun startExpress(uuid: String)

    fun startFull(uuid: String)

    fun getMeasurements(uuid: String): Flowable<List<MeasurementDatabaseModel>>

    fun getUser(uuid: String): Single<UserDatabaseModel>

    fun getAllUsers(): Flowable<List<UserDatabaseModel>>

}
