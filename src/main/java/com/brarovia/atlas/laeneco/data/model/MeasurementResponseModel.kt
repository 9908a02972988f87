/*
 * Gson maps these four fields to the JSON keys case_id, _id, filename and result. @Expose keeps
 * each field for Gson setups that exclude fields without it. Every field is a non-null String, and
 * the data class compares instances by all four values.
 */
package com.brarovia.atlas.laeneco.data.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class MeasurementResponseModel(@SerializedName("case_id")
                                    @Expose
                                    var caseId: String,
                                    @SerializedName("_id")
                                    @Expose
                                    var id: String,
                                    @SerializedName("filename")
                                    @Expose
                                    var filename: String,
                                    @SerializedName("result")
                                    @Expose
                                    var result: String)
