/*
 * Implements NewUserInterface by filling a UserDatabaseModel and saving it through UserRepository
 * on the IO scheduler. On success it publishes the new user's uuid on RxBus, stores that uuid as
 * the current user and requests a switch to the main fragment. Errors are only printed.
 */
package com.brarovia.atlas.laeneco.presentation.screen.newuser

import android.os.Bundle
import com.brarovia.atlas.laeneco.Constants
import com.brarovia.atlas.laeneco.data.SharedPreferencesHelper
import com.brarovia.atlas.laeneco.data.database.UserRepository
import com.brarovia.atlas.laeneco.data.model.UserDatabaseModel
import io.reactivex.schedulers.Schedulers
import unnamed.RxBus

class NewUserPresenter(private val repository: UserRepository,
                       private val prefs: SharedPreferencesHelper) : NewUserInterface {

    /**
     * This single instance is reused by every saveUser call.
     */
    private var user = UserDatabaseModel()

    override fun saveUser(name: String, weight: Int, height: Int, date: Long, gender: Constants.GENDER) {
        user.weight = weight
        user.height = height
        user.name = name
        user.birthDate = date
        user.gender = gender.number

        repository.saveUserToDb(user)
                .subscribeOn(Schedulers.io())
                .subscribe({ _ ->
                    RxBus.publish(RxBus.CreateUser(user.uuid))
                    prefs.saveCurrentUserUuid(user.uuid)
                    RxBus.publish(RxBus.ChangeFragment(Bundle().apply { putString(Constants.CHANGE_FRAGMENT, Constants.FRAGMENT_MAIN) }))
                }, { t -> t.printStackTrace() })
    }
}
