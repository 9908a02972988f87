/*
 * Implements the profile contract on top of the user and measurement repositories and the RxBus
 * publisher. The two start methods publish a ChangeFragment event whose Bundle names the recorder
 * fragment and carries the user id and the run type. The three read methods return repository
 * streams rewired so the query runs on the IO scheduler and results arrive on the Android main
 * thread. The only state is the two injected repositories.
 */
package com.brarovia.atlas.laeneco.presentation.screen.profile

import android.os.Bundle
import com.brarovia.atlas.laeneco.Constants
import com.brarovia.atlas.laeneco.Keys
import com.brarovia.atlas.laeneco.data.database.MeasurementRepository
import com.brarovia.atlas.laeneco.data.database.UserRepository
import com.brarovia.atlas.laeneco.data.model.MeasurementDatabaseModel
import com.brarovia.atlas.laeneco.data.model.UserDatabaseModel
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import unnamed.RxBus

class ProfilePresenter(
        private val userRepository: UserRepository,
        private val measurementRepository: MeasurementRepository
): ProfileInterface {

    /**
     * Differs from startFull only in the value stored under Keys.KEY_DIAGTYPE, so a change to the
     * bundle keys must be made in both methods.
     */
    override fun startExpress(uuid: String) {
        RxBus.publish(
                RxBus.ChangeFragment(
                    Bundle().apply {
                            putString(Constants.CHANGE_FRAGMENT, Constants.FRAGMENT_RECORDER)
                            putString(Keys.KEY_UUID, uuid)
                            putString(Keys.KEY_DIAGTYPE, Constants.EXPRESS)
                    }
                )
        )
    }

    override fun startFull(uuid: String) {
        RxBus.publish(
                RxBus.ChangeFragment(
                        Bundle().apply {
                                putString(Constants.CHANGE_FRAGMENT, Constants.FRAGMENT_RECORDER)
                                putString(Keys.KEY_UUID, uuid)
                                putString(Keys.KEY_DIAGTYPE, Constants.FULL)
                        }
                )
        )
    }

    /**
     * subscribeOn moves the repository query onto the IO pool, and observeOn delivers each emitted
     * list on the main thread, so subscribers may update views directly.
     */
    override fun getMeasurements(uuid: String): Flowable<List<MeasurementDatabaseModel>> {
        return measurementRepository.getMeasurementListById(uuid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Same thread hop as getMeasurements; a Single delivers one user or an error, never a stream.
     */
    override fun getUser(uuid: String): Single<UserDatabaseModel> {
        return userRepository.getUserById(uuid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

    }

    override fun getAllUsers(): Flowable<List<UserDatabaseModel>> {
        return userRepository.getUsersFromDb()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }
}
