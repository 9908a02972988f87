/*
 * Connects measurement storage and upload. Reads, writes and deletes of measurement rows go
 * straight to MeasurementDao. Uploads turn a user's details and a recorded file into multipart
 * parts for UploadApi. saveMeasurementResult fills one of ten numbered slots of a model, then
 * inserts or updates its row depending on the result value.
 */
package com.brarovia.atlas.laeneco.data.database

import com.brarovia.atlas.laeneco.Constants
import com.brarovia.atlas.laeneco.data.api.UploadApi
import com.brarovia.atlas.laeneco.data.database.dao.MeasurementDao
import com.brarovia.atlas.laeneco.data.model.MeasurementDatabaseModel
import com.brarovia.atlas.laeneco.data.model.MeasurementResponseModel
import com.brarovia.atlas.laeneco.data.model.UserDatabaseModel

import io.reactivex.Flowable
import io.reactivex.Observable

import java.io.File

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class MeasurementRepository(private val measurementDao: MeasurementDao,
                            private val uploadApi: UploadApi) {

    fun getMeasurementListById(uuid: String): Flowable<List<MeasurementDatabaseModel>> {
        return measurementDao.getMeasurementsByUserId(uuid)
    }

    fun getMeasurementByTag(tag: String): Flowable<MeasurementDatabaseModel> {
        return measurementDao.getMeasurementByName(tag)
    }

    /**
     * Every text part is built with no media type. Gender 0 becomes male, 1 becomes female, and
     * any other value becomes an empty part. On error the request is resubscribed up to three more
     * times, so at most four attempts are made before the error reaches the subscriber.
     */
    fun uploadMeasurement(user: UserDatabaseModel, file: File): Observable<MeasurementResponseModel> {

        return uploadApi.postMeasurement(
                RequestBody.create(null, user.name),
                RequestBody.create(null, when (user.gender) {
                    0 -> "male"
                    1 -> "female"
                    else -> ""
                }),
                RequestBody.create(null, user.formatBirthDate),
                RequestBody.create(null, user.weight.toString()),
                RequestBody.create(null, user.height.toString()),
                RequestBody.create(null, user.uuid),
                createBody(file))
                .retry(3)
    }

    fun insertMeasurement(measurementResult: MeasurementDatabaseModel) {
        measurementDao.insertMeasurement(measurementResult)
    }

    fun deleteMeasurement(tag: String) {
        measurementDao.deleteMeasurement(tag)
    }

    fun updateMeasurement(measurementModel: MeasurementDatabaseModel) {
        measurementDao.updateMeasurement(measurementModel)
    }

    /**
     * Wraps the file as a form-data part named file, whose filename is the file's own name.
     */
    private fun createBody(file: File): MultipartBody.Part {
        val body = createRequestFromFile(file)
        return MultipartBody.Part.createFormData("file", file.name, body)
    }

    private fun createRequestFromFile(file: File): RequestBody {
        return RequestBody.create(MediaType.parse("audio/*"), file)
    }

    fun saveMeasurementResult(measurementModel: MeasurementDatabaseModel, counter: Int, result: Float) {

        // counter picks the slot, from 1 to 10. Any other value changes no slot, but the insert or
        // update below still runs. For example, counter 3 with result 0.5 sets measurement3 to 0.5
        // and then updates the row.
        when (counter) {
            1 -> measurementModel.measurement1 = result
            2 -> measurementModel.measurement2 = result
            3 -> measurementModel.measurement3 = result
            4 -> measurementModel.measurement4 = result
            5 -> measurementModel.measurement5 = result
            6 -> measurementModel.measurement6 = result
            7 -> measurementModel.measurement7 = result
            8 -> measurementModel.measurement8 = result
            9 -> measurementModel.measurement9 = result
            10 -> measurementModel.measurement10 = result
        }

        // Only a RETRY result inserts a row, replacing any conflicting row. Every other
        // result goes through @Update, which changes nothing if no row matches the key.
        if (result == Constants.RETRY) {
            insertMeasurement(measurementModel)
        } else {
            updateMeasurement(measurementModel)
        }
    }
}
