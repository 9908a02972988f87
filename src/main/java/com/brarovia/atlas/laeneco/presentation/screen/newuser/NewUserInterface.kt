/*
 * Contract for saving a new user's name, weight, height, birth date and gender.
 */
package com.brarovia.atlas.laeneco.presentation.screen.newuser

import com.brarovia.atlas.laeneco.Constants

interface NewUserInterface {
    fun saveUser(name: String, weight: Int, height: Int, date: Long, gender: Constants.GENDER)
}
