/*
 * Gives callers access to stored users. Reads pass through UserDao unchanged. Insert and delete
 * are wrapped in Observable.fromCallable, so each write runs only when subscribed, on whatever
 * thread the subscription uses, and then emits Unit once.
 */
package com.brarovia.atlas.laeneco.data.database

import com.brarovia.atlas.laeneco.data.database.dao.UserDao
import com.brarovia.atlas.laeneco.data.model.UserDatabaseModel

import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single

class UserRepository(private val userDao: UserDao) {

    fun getUsersFromDb(): Flowable<List<UserDatabaseModel>> {
        return userDao.getAllUsers()
    }

    fun saveUserToDb(user: UserDatabaseModel): Observable<Unit> {
        return Observable.fromCallable { userDao.insertUser(user) }
    }

    fun getUserById(uuid: String): Single<UserDatabaseModel> {
        return userDao.getUserById(uuid)
    }

    fun deleteUser(uuid: String): Observable<Unit> {
        return Observable.fromCallable{userDao.deleteUser(uuid)}
    }
}
