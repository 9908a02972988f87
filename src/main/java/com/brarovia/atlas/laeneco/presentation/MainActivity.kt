/*
 * Hosts every screen in one frame layout and swaps fragments in response to events published on
 * RxBus. On a fresh start it shows the terms screen when the stored current user id is empty, and
 * the profile screen otherwise. onCreate subscribes to four bus streams: measurement upload,
 * fragment change, user deletion and user creation. All four subscriptions go into one
 * CompositeDisposable, which onDestroy disposes. Media play and pause keys, and back presses while
 * the recorder is the last fragment, are republished on the bus instead of being handled here.
 */
package com.brarovia.atlas.laeneco.presentation

import android.os.Bundle
import android.os.Environment
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import com.brarovia.atlas.laeneco.Constants
import com.brarovia.atlas.laeneco.R
import com.brarovia.atlas.laeneco.data.SharedPreferencesHelper
import com.brarovia.atlas.laeneco.data.database.MeasurementRepository
import com.brarovia.atlas.laeneco.data.database.UserRepository
import com.brarovia.atlas.laeneco.presentation.screen.diagcard.DiagnosticCardFragment
import com.brarovia.atlas.laeneco.presentation.screen.newuser.NewUserFragment
import com.brarovia.atlas.laeneco.presentation.screen.profile.ProfileFragment
import com.brarovia.atlas.laeneco.presentation.screen.recorder.RecorderFragment
import com.brarovia.atlas.laeneco.presentation.screen.terms.TermsFragment
import com.brarovia.atlas.laeneco.utils.FileUtils
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import org.jetbrains.anko.frameLayout
import org.koin.android.ext.android.inject
import unnamed.RxBus

class MainActivity : AppCompatActivity() {

    /**
     * Collects the four bus subscriptions made in onCreate so that onDestroy can end them
     * together; without it the listeners would keep running after the activity is gone.
     */
    private val disposable = CompositeDisposable()
    private val prefs: SharedPreferencesHelper by inject()
    /**
     * Set from preferences in onCreate and overwritten when a CreateUser event arrives.
     */
    private lateinit var currentUuid: String

    internal val measurementRepository: MeasurementRepository by inject()
    internal val userRepository: UserRepository by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The !! throws if the helper returns null, so the stored value must be non-null, though
        // it may be empty.
        currentUuid = prefs.getCurrentUserUuid()!!

        // Every fragment transaction below targets this frame's id, so the id must stay the same
        // as R.id.main_activity_frame.
        val layout = frameLayout {
            id = R.id.main_activity_frame
        }

        // Only on first creation; after recreation the fragment manager restores the previous
        // fragments, and replacing them here would discard that restored state.
        if (savedInstanceState == null) {
            // An empty id means no user has been created yet, so the terms screen comes first.
            if (TextUtils.isEmpty(currentUuid)) {
                supportFragmentManager
                        .beginTransaction()
                        .replace(layout.id, TermsFragment())
                        .commit()
            } else {
                // Tagged FRAGMENT_MAIN, which is the same tag that the FRAGMENT_MAIN bus event
                // uses when it replaces this screen.
                supportFragmentManager
                        .beginTransaction()
                        .replace(layout.id, ProfileFragment.newInstance(Bundle()), Constants.FRAGMENT_MAIN)
                        .commit()
            }
        }

        listenNeuroUploading()
        listenFragmentChanging()
        listenUserDeletion()
        listenUserCreation()
    }

    /**
     * Uploads the recorded file with the fields of the measurement's user, then saves the returned
     * result as a float under the event's model and counter. Errors of the user lookup and of the
     * upload are only printed.
     */
    private fun listenNeuroUploading() {
        // Each event is handed to a new thread by observeOn. The user lookup is subscribed on the
        // io scheduler, and the upload starts only after the lookup emits the user model.
        disposable.add(
                RxBus.listen(RxBus.UploadToNeuro::class.java)
                        .observeOn(Schedulers.newThread())
                        .doOnNext { neuro ->
                            userRepository.getUserById(neuro.model.userGuid).subscribeOn(Schedulers.io())
                                    .subscribe({ model ->
                                        measurementRepository.uploadMeasurement(model, neuro.file)
                                                .subscribe(
                                                        { result ->
                                                            measurementRepository
                                                                    .saveMeasurementResult(neuro.model, neuro.counter, result.result.toFloat())
                                                        },
                                                        { t -> t.printStackTrace() }
                                                )
                                    }, { t -> t.printStackTrace() })
                        }
                        .subscribe()
        )
    }

    /**
     * Picks the screen from the CHANGE_FRAGMENT string in the event bundle, and a missing or
     * unknown value does nothing. Recorder, add user and card are added on top with back stack
     * entries, so Back returns to the screen below. Main and register instead replace the frame
     * content without a back stack entry.
     */
    private fun listenFragmentChanging() {
        disposable.add(
                RxBus.listen(RxBus.ChangeFragment::class.java).subscribe { fragmentChange ->
                    when (fragmentChange.bundle.getString(Constants.CHANGE_FRAGMENT)) {
                        Constants.FRAGMENT_RECORDER -> supportFragmentManager.beginTransaction()
                                .add(R.id.main_activity_frame, RecorderFragment.newInstance(fragmentChange.bundle))
                                .addToBackStack(Constants.FRAGMENT_RECORDER)
                                .commit()
                        Constants.FRAGMENT_ADD_USER -> supportFragmentManager.beginTransaction()
                                .add(R.id.main_activity_frame, NewUserFragment(), Constants.FRAGMENT_ADD_USER)
                                .addToBackStack(Constants.FRAGMENT_ADD_USER)
                                .commit()
                        // If a card is already tagged, the top back stack entry is popped before
                        // the new card is added. For example, with profile then card A showing, a
                        // second card event pops A and adds card B.
                        Constants.FRAGMENT_CARD -> {
                            val frag = supportFragmentManager.findFragmentByTag(Constants.FRAGMENT_CARD)
                            if (frag != null)
                                supportFragmentManager.popBackStack()
                            supportFragmentManager.beginTransaction()
                                    .add(
                                            R.id.main_activity_frame,
                                            DiagnosticCardFragment.newInstance(fragmentChange.bundle),
                                            Constants.FRAGMENT_CARD)
                                    .addToBackStack(null)
                                    .commit()
                        }
                        Constants.FRAGMENT_MAIN -> supportFragmentManager.beginTransaction()
                                .replace(R.id.main_activity_frame, ProfileFragment.newInstance(fragmentChange.bundle), Constants.FRAGMENT_MAIN)
                                .commit()
                        // Uses the same NewUserFragment as FRAGMENT_ADD_USER, but replaces the
                        // content instead of stacking it, and uses its own tag.
                        Constants.FRAGMENT_REGISTER -> supportFragmentManager.beginTransaction()
                                .replace(R.id.main_activity_frame, NewUserFragment(), Constants.FRAGMENT_REGISTER)
                                .commit()
                    }
                }
        )
    }

    private fun listenUserDeletion() {
        disposable.add(
                RxBus.listen(RxBus.DeleteUser::class.java).subscribeOn(Schedulers.io()).subscribe {
                    // The database delete is fire-and-forget on io and is not awaited, so the
                    // folder removal below runs whatever the outcome of the delete.
                    userRepository.deleteUser(it.uuid).subscribeOn(Schedulers.io()).subscribe()
                    // Removes the folder named after the user id at the root of external storage;
                    // for a uuid "abc" this is <external storage>/abc/.
                    FileUtils.deleteRecursive(File(Environment.getExternalStorageDirectory().path + "/" + it.uuid + "/"))
                }

        )
    }

    private fun listenUserCreation() {
        disposable.add(
                RxBus.listen(RxBus.CreateUser::class.java).subscribeOn(Schedulers.io()).subscribe {
                    // Only the field changes here; no screen is switched.
                    currentUuid = it.uuid
                }
        )
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            // Returning true consumes the key, and the key code travels in the event so
            // subscribers can tell play from pause.
            KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY -> {
                RxBus.publish(RxBus.PublishBtKeyPress(keyCode))
                Log.i("PRESSED", "IN ACTIVITY")
                true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable.dispose()
    }

    override fun onBackPressed() {
        // Treats the last entry of the fragment list as the visible screen. While that is the
        // recorder, Back is forwarded as PublishBackButton and nothing is popped here.
        if (supportFragmentManager.fragments[supportFragmentManager.fragments.size-1] is RecorderFragment) {
            RxBus.publish(RxBus.PublishBackButton())
        } else super.onBackPressed()
    }
}
