/*
 * Stores the created application statically and starts Koin with appModule, so other code can
 * fetch the application context.
 */
package com.brarovia.atlas.laeneco

import android.app.Application
import android.content.Context

import com.brarovia.atlas.laeneco.di.appModule

import org.koin.android.ext.android.startKoin

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        startKoin(this, listOf(appModule))
    }

    companion object {
        // Set once the application has been created by the system
        private lateinit var instance: App

        /**
         * Throws an uninitialized-property error if called before onCreate has assigned instance.
         */
        fun provideContext(): Context = instance.applicationContext
    }
}
