/*
 * Declares the Retrofit endpoint for one measurement upload: a multipart POST to the relative path
 * cases, with six text fields and one file part, whose reply is parsed into a
 * MeasurementResponseModel.
 */
package com.brarovia.atlas.laeneco.data.api

import com.brarovia.atlas.laeneco.data.model.MeasurementResponseModel

import io.reactivex.Observable

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface UploadApi {

    /**
     * The file part carries its own form name, so it has no name here.
     */
    @POST("cases")
    @Multipart
    fun postMeasurement(@Part("name") name: RequestBody,
                        @Part("gender") gender: RequestBody,
                        @Part("birthDate") birthDate: RequestBody,
                        @Part("weight") weight: RequestBody,
                        @Part("height") height: RequestBody,
                        @Part("GUID") guid: RequestBody,
                        @Part file: MultipartBody.Part): Observable<MeasurementResponseModel>
}
