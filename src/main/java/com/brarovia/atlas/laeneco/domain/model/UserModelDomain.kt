/*
 * Holds one user's name, gender code, birth date, weight and height as mutable fields.
 */
package com.brarovia.atlas.laeneco.domain.model

import java.util.Date

data class UserModelDomain(
        var name: String,
        var gender: Int,
        var birthDate: Date,
        var weight: Short,
        var height: Short
)
