/*
 * Builds the app's Koin dependency graph. One shared OkHttp client backs a Retrofit upload API,
 * and a single Room database supplies the user and measurement DAOs. Those DAOs feed two
 * repositories, which the screen presenters receive along with a preferences helper and a BLE
 * manager. Koin resolves every get() lazily by type, so the order of definitions does not matter.
 * The Android context must be registered when Koin starts, because the database, preferences, BLE
 * manager and two presenters depend on it.
 */
package com.brarovia.atlas.laeneco.di

import android.arch.persistence.room.Room
import android.content.Context

import com.brarovia.atlas.laeneco.Constants
import com.brarovia.atlas.laeneco.data.BLEManager
import com.brarovia.atlas.laeneco.data.SharedPreferencesHelper
import com.brarovia.atlas.laeneco.data.api.UploadApi
import com.brarovia.atlas.laeneco.data.database.MeasurementRepository
import com.brarovia.atlas.laeneco.data.database.UserDataBase
import com.brarovia.atlas.laeneco.data.database.UserRepository
import com.brarovia.atlas.laeneco.data.database.dao.MeasurementDao
import com.brarovia.atlas.laeneco.data.database.dao.UserDao
import com.brarovia.atlas.laeneco.presentation.screen.diagcard.DiagnosticCardInterface
import com.brarovia.atlas.laeneco.presentation.screen.diagcard.DiagnosticCardPresenter
import com.brarovia.atlas.laeneco.presentation.screen.newuser.NewUserInterface
import com.brarovia.atlas.laeneco.presentation.screen.newuser.NewUserPresenter
import com.brarovia.atlas.laeneco.presentation.screen.profile.ProfileInterface
import com.brarovia.atlas.laeneco.presentation.screen.profile.ProfilePresenter
import com.brarovia.atlas.laeneco.presentation.screen.recorder.RecorderContract
import com.brarovia.atlas.laeneco.presentation.screen.recorder.RecorderPresenter

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module.module

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Connect and write attempts give up after 10 s, while a response may take up to 30 s between
 * reads; retryOnConnectionFailure lets OkHttp retry a request on another connection when
 * connecting fails.
 */
val client = OkHttpClient.Builder()
        // Request and response lines only: the bodies carry the patient's data.
        .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC })
        .connectTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()


/**
 * A single is built on its first get() and then reused, whereas a factory builds a new presenter
 * on every injection, so presenter state never carries over between screens.
 */
val appModule = module {
    // API
    single {
        // The RxJava2 adapter lets UploadApi methods return Rx types, and Gson converts bodies;
        // any overriding URL must end in a slash or Retrofit's baseUrl throws
        // IllegalArgumentException.
        Retrofit.Builder()
                // The analysis server; the system property laeneco.upload.url points runs and
                // tests elsewhere.
                .baseUrl(System.getProperty("laeneco.upload.url", "http://203.0.113.10:8000/api/"))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build()
                .create(UploadApi::class.java)
    }

    // Database
    single {
        Room.databaseBuilder(androidContext(), UserDataBase::class.java, Constants.DATABASE_NAME_USERS).build()
    }

    single {
        // Resolves to the single database above, so both DAOs share one Room instance.
        val userDataBase: UserDataBase = get()
        userDataBase.userDao()
    }

    single {
        val userDataBase: UserDataBase = get()
        userDataBase.measurementDao()
    }

    // Repos
    single {
        val dao: UserDao = get()
        UserRepository(dao)
    }

    // Only this repository receives the upload API, so it is the one path here from stored
    // measurements to the network.
    single {
        val dao: MeasurementDao = get()
        val api: UploadApi = get()
        MeasurementRepository(dao, api)
    }

    // Preferences
    single {
        // This Context is the one registered through androidContext at Koin startup.
        val context: Context = get()
        SharedPreferencesHelper(context)
    }

    // BLE
    single {
        val context: Context = get()
        BLEManager(context)
    }

    // Screens
    factory<NewUserInterface> {
        val repository: UserRepository = get()
        val helper: SharedPreferencesHelper = get()
        NewUserPresenter(repository, helper)
    }

    factory<ProfileInterface> {
        val userRepository: UserRepository = get()
        val measurementRepository: MeasurementRepository = get()
        ProfilePresenter(userRepository, measurementRepository)
    }

    // Only this presenter receives the BLE manager; being a single, it is the same instance each
    // time a recorder screen is created.
    factory<RecorderContract.Presenter> {
        val helper: SharedPreferencesHelper = get()
        val measurementsRepository: MeasurementRepository = get()
        val bleManager: BLEManager = get()
        val context: Context = get()
        RecorderPresenter(helper, measurementsRepository, bleManager, context)
    }

    factory<DiagnosticCardInterface> {
        val measurementsRepository: MeasurementRepository = get()
        val context: Context = get()
        DiagnosticCardPresenter(measurementsRepository, context)
    }
}
