/*
 * One serialized PublishSubject carries every event in the app. A listener gets a stream filtered
 * by class from it. The nested classes are the event types passed through it: stethoscope
 * connection, sensor, recording and loading state, uploads, fragment changes, users, key presses
 * and dates. Nothing is replayed, so a listener must subscribe before the event it needs is
 * published.
 */
package unnamed

import android.os.Bundle
import com.brarovia.atlas.laeneco.data.model.MeasurementDatabaseModel
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.io.File

/**
 * App-wide event bus: every listener of a type receives each event of that type published after
 * it subscribed.
 */
object RxBus {

    /**
     * toSerialized lets publish be called from several threads without overlapping onNext calls.
     */
    private val publisher = PublishSubject.create<Any>().toSerialized()

    fun publish(event: Any) {
        publisher.onNext(event)
    }

    /**
     * ofType also passes instances of subclasses of eventType, cast to T.
     */
    fun <T> listen(eventType: Class<T>): Observable<T> = publisher.ofType(eventType)

    class LaenecoConnected(val isConnected: Boolean)

    class LaenecoSensorState(val isSensorTouched: Boolean)

    class LaenecoRecordingState(val isRecording: Boolean)

    /**
     * Carries the decoded samples of one finished recording.
     */
    class LaenecoLoadingComplete(val byteStream: List<Short>)

    class LaenecoLoadingProgress(val progress: Int)

    /**
     * Names a point's recording, its measurement and the point number.
     */
    class UploadToNeuro(val file: File, val model: MeasurementDatabaseModel, val counter: Int)

    class ChangeFragment(val bundle: Bundle)

    class DeleteUser(val uuid: String)

    class CreateUser(val uuid: String)

    class PublishBtKeyPress(val keyCode: Int)

    class PublishBackButton

    class SetDate(val timestamp: Long)
}
