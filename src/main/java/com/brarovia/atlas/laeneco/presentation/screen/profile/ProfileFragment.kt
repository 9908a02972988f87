/*
 * Shows the current user's profile screen: their name, avatar, a spinner for switching or adding
 * users, a Bluetooth connection indicator and two cards that start an express or full diagnostic.
 * The current user's uuid is read from SharedPreferencesHelper in onViewCreated. It is then used
 * to load that user and all users through the presenter, and to start diagnostics. Connection
 * state arrives as RxBus LaenecoConnected events, which this fragment both listens for and
 * publishes after scanning connected GATT devices. A diagnostic needs network, a connected device
 * and three runtime permissions, and a missing permission defers the chosen diagnostic until the
 * permission result arrives.
 */
package com.brarovia.atlas.laeneco.presentation.screen.profile

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothGatt
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.CardView
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.brarovia.atlas.laeneco.Constants
import com.brarovia.atlas.laeneco.R
import com.brarovia.atlas.laeneco.data.SharedPreferencesHelper
import com.brarovia.atlas.laeneco.data.model.UserDatabaseModel
import com.brarovia.atlas.laeneco.presentation.adapters.MeasurementsAdapter
import com.brarovia.atlas.laeneco.presentation.adapters.UserAdapter
import com.brarovia.atlas.laeneco.presentation.screen.guide.GuideFragment
import com.brarovia.atlas.laeneco.utils.NetworkUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.cardview.v7.cardView
import org.jetbrains.anko.dip
import org.jetbrains.anko.find
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.getBluetoothManager
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.spinner
import org.jetbrains.anko.support.v4.UI
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalMargin
import org.jetbrains.anko.wrapContent
import org.koin.android.ext.android.inject
import unnamed.RxBus

/**
 * Implements DiagnosticFragmentInteraction through startDiagnostic, which the two cards call once
 * the network and connection checks pass.
 */
class ProfileFragment : Fragment(), DiagnosticFragmentInteraction{

    /**
     * Resolved lazily by Koin on first use; supplies the user streams and starts both kinds of
     * diagnostic.
     */
    internal val presenter by inject<ProfileInterface>()
    private val prefs by inject<SharedPreferencesHelper>()

    /**
     * Set from preferences in onViewCreated. getData, listenAllUsers and both diagnostic calls
     * read it, so none of them may run before that point or the lateinit access throws.
     */
    internal lateinit var uuid : String
    internal var gridLayout= GridLayoutManager(activity,1,GridLayoutManager.HORIZONTAL,false)
    internal lateinit var adapter : MeasurementsAdapter
    internal lateinit var cardRecycler : RecyclerView
    internal lateinit var nameTextView: TextView
    internal lateinit var userIcon : Spinner
    internal lateinit var statusText : TextView
    internal lateinit var cardExpress: CardView
    internal lateinit var cardFull: CardView
    /**
     * Set to true by checkConnectedDevices and overwritten by every LaenecoConnected event; card
     * clicks read it to choose between the guide and a direct start.
     */
    private var isConnected = false

    companion object {
        /**
         * Factory that attaches args as the fragment's arguments before it is added.
         */
        fun newInstance(args: Bundle): ProfileFragment {
            val fragment = ProfileFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Holds every subscription made by getData, listenBluetooth and listenAllUsers. It is cleared
     * rather than disposed in onDestroyView, so it can still accept subscriptions when the view is
     * recreated.
     */
    val disposable  = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The returned view must contain R.id.avatar, R.id.bluetooth_status and
        // R.id.bluetooth_status_text, and must assign cardExpress, cardFull and userIcon, because
        // onViewCreated looks these up and uses them right away.
        return UI { ProvideViewLambda(this@ProfileFragment)(this) }.view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Requests any missing permission as soon as the view exists. Since clicked is still -1
        // here, granting the permissions starts nothing.
        checkPermissions()
        val avatar = view.find<ImageView>(R.id.avatar)
        val bluetoothStatus = view.find<ImageView>(R.id.bluetooth_status)
        val bluetoothStatusText = view.find<TextView>(R.id.bluetooth_status_text)

        // Checks run in this order: with no network an error dialog appears. With network but no
        // device, GuideFragment opens over the activity's content with true, the flag
        // startDiagnostic uses for express, and it goes on the back stack so Back returns here.
        // Otherwise the express diagnostic starts directly.
        cardExpress.setOnClickListener {
            if (!NetworkUtil.hasConnection(context!!)){
                showNetworkMissingError()
            } else if (!isConnected){
                fragmentManager?.beginTransaction()
                        ?.add(android.R.id.content, GuideFragment.newInstance(true), Constants.FRAGMENT_GUIDE)
                        ?.addToBackStack(Constants.FRAGMENT_GUIDE)
                        ?.commit()
            } else{
                startDiagnostic(true)
            }
        }

        // Same flow as the express card, but with false, the flag for the full diagnostic.
        cardFull.setOnClickListener {
            if (!NetworkUtil.hasConnection(context!!)){
                showNetworkMissingError()
            } else if (!isConnected) {
                fragmentManager?.beginTransaction()
                        ?.add(android.R.id.content, GuideFragment.newInstance(false), Constants.FRAGMENT_GUIDE)
                        ?.addToBackStack(Constants.FRAGMENT_GUIDE)
                        ?.commit()
            } else{
                startDiagnostic(false)
            }
        }

        // Subscribed before checkConnectedDevices publishes, so this fragment's own listener is
        // already in place when that event is sent.
        listenBluetooth(bluetoothStatus, bluetoothStatusText)

        checkConnectedDevices()

        // The !! throws if no current user uuid has been saved. The value must be set before
        // getData and initSpinner, since both read it.
        uuid = prefs.getCurrentUserUuid()!!
        getData(avatar)

        initSpinner()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // onViewCreated subscribes again for a new view.
        disposable.clear()
    }

    /**
     * Looks through the devices the system reports as connected over GATT. For each one whose
     * non-empty name starts with LAENECO_START_NAME, it marks the fragment connected and publishes
     * an event, so two matching devices publish twice. With no match, or with no context,
     * isConnected keeps its value and nothing is published.
     */
    private fun checkConnectedDevices(){

        val bluetoothManager = context?.getBluetoothManager()
        val devices = bluetoothManager?.getConnectedDevices(BluetoothGatt.GATT)


        if (devices != null) {
            for (device in devices){
                if (!TextUtils.isEmpty(device.name) && device.name.startsWith(Constants.LAENECO_START_NAME)){
                    isConnected = true
                    RxBus.publish(RxBus.LaenecoConnected(isConnected))
                }
            }
        }

    }

    /**
     * checkPermissions runs exactly once per call: for express the second condition short-circuits
     * on !isExpress, and for full the first condition short-circuits on isExpress. On a false
     * result the permission dialog has already been requested, and clicked records 0 for express
     * or 1 for full so onRequestPermissionsResult can start that diagnostic later.
     */
    override fun startDiagnostic(isExpress : Boolean){
        if (isExpress && checkPermissions()) {
            presenter.startExpress(uuid)
        } else if (!isExpress && checkPermissions()) {
            presenter.startFull(uuid)
        } else {
            clicked = if (isExpress) 0 else 1
        }
    }

    /**
     * Informational dialog only; its single button has an empty handler, so tapping it just closes
     * the dialog.
     */
    private fun showNetworkMissingError(){
        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.network_missing_dialog_title)
        builder.setMessage(R.string.network_missing_dialog_message)

        builder.setPositiveButton(R.string.yes, { _, _ -> })
        builder.show()
    }

    private fun getData(avatar : ImageView){
        // The consumer shows the user's name, measurement cards and avatar.
        disposable.add(presenter.getUser(uuid).subscribe(UserDataConsumer(this, avatar)))

    }

    /**
     * Picks the drawable by gender number; any other value leaves the current image unchanged. The
     * view's visibility is not touched here.
     */
    internal fun setAvatar(userModel: UserDatabaseModel, avatar : ImageView){
        when (userModel.gender){
            Constants.GENDER.FEMALE.number -> avatar.setImageResource(R.drawable.avatar_female)
            Constants.GENDER.MALE.number -> avatar.setImageResource(R.drawable.avatar_male)
        }
    }

    /**
     * Events are moved to the main thread before the views change. isConnected is updated even
     * while the fragment is not added, so a later card click still sees the latest state.
     */
    private fun listenBluetooth(bluetoothStatus : ImageView, bluetoothStatusText : TextView){
        disposable.add(RxBus.listen(RxBus.LaenecoConnected::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    isConnected = it.isConnected
                    // Views and getString are touched only while the fragment is added.
                    if (isAdded) {
                        if (isConnected) {
                            bluetoothStatus.setImageResource(R.drawable.oval_green)
                            bluetoothStatusText.text = getString(R.string.connection1)
                        } else {
                            bluetoothStatus.setImageResource(R.drawable.oval_red)
                            bluetoothStatusText.text = getString(R.string.connection0)
                        }
                    }
                })
    }

    /**
     * Loads the users into the spinner first, then installs a fresh selection listener. Each call
     * creates a new listener whose flag starts false, so the first selection event after every
     * call is skipped.
     */
    private fun initSpinner(){

        listenAllUsers()

        userIcon.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            // The first selection event comes from the spinner's own setup and is ignored
            var isSpinnerInitialized = false

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            // The last-item check comes first. With users [A, B] the list is [A, B, add]: position
            // 2 opens add user, while 0 and 1 switch user. With no users the list is just [add],
            // so position 0 equals count - 1 and add user wins over the first-item branch.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

                if (isSpinnerInitialized) {
                    when {
                        position == userIcon.adapter.count - 1 -> lastSpinnerItemSelected()
                        position == 0 -> firstSpinnerItemSelected(parent, position)
                        else -> spinnerItemSelected(parent, position)
                    }

                } else {
                    isSpinnerInitialized = true
                }
            }

        }
    }

    /**
     * Stores the picked user's uuid before publishing the FRAGMENT_MAIN change, so the new current
     * user is already saved when the event goes out.
     */
    private fun spinnerItemSelected(parent: AdapterView<*>?, position: Int){
        val uuid = (parent?.adapter?.getItem(position) as UserDatabaseModel).uuid
        prefs.saveCurrentUserUuid(uuid)

        val bundle = Bundle()
        bundle.putString(Constants.CHANGE_FRAGMENT, Constants.FRAGMENT_MAIN)

        RxBus.publish(RxBus.ChangeFragment(bundle))
    }

    /**
     * Same steps as spinnerItemSelected, kept as a separate branch for position 0.
     */
    private fun firstSpinnerItemSelected(parent: AdapterView<*>?, position: Int) {
        val uuid = (parent?.adapter?.getItem(position) as UserDatabaseModel).uuid
        prefs.saveCurrentUserUuid(uuid)

        val bundle = Bundle()
        bundle.putString(Constants.CHANGE_FRAGMENT, Constants.FRAGMENT_MAIN)

        RxBus.publish(RxBus.ChangeFragment(bundle))
    }

    /**
     * Asks for the add-user screen, then runs initSpinner again. That adds another getAllUsers
     * subscription to disposable and a new listener whose first event is ignored.
     */
    private fun lastSpinnerItemSelected(){
        val bundle = Bundle()
        bundle.putString(Constants.CHANGE_FRAGMENT, Constants.FRAGMENT_ADD_USER)
        RxBus.publish(RxBus.ChangeFragment(bundle))

        initSpinner()
    }

    /**
     * array and arrayAdapter are local to each call and captured by its subscriber. On an emission
     * where the spinner has no adapter yet, one is built over array. Otherwise
     * arrayAdapter?.notifyDataSetChanged() reaches only an adapter this same call built.
     */
    private fun listenAllUsers(){
        var array : ArrayList<UserDatabaseModel> = ArrayList()
        var arrayAdapter : UserAdapter? = null

        disposable.add(presenter.getAllUsers().subscribe { users ->
            // Refilled in place: the adapter shows this same list.
            array.clear()
            array.addAll(users)
            // Trailing empty entry serves as the "add user" item
            array.add(UserDatabaseModel())

            if (userIcon.adapter == null) {
                arrayAdapter =  UserAdapter(this@ProfileFragment.context!!, R.layout.support_simple_spinner_dropdown_item, array, prefs, uuid)
                userIcon.adapter = arrayAdapter
                // find returns null when no user has uuid, and indexOf(null) then gives -1. With
                // [A, B, add] and the uuid of B, the selection is 1.
                userIcon.setSelection(array.indexOf(array.find { it.uuid == uuid }))
            } else {
                arrayAdapter?.notifyDataSetChanged()
                userIcon.setSelection(array.indexOf(array.find { it.uuid == uuid }))
            }

        })
    }

    private fun checkPermissions(): Boolean{

        // context!! throws if the fragment is not attached.
        val hasRecordPermission = ContextCompat.checkSelfPermission(context!!, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        val hasWriteExternalStorage = ContextCompat.checkSelfPermission(context!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        val hasLocation = ContextCompat.checkSelfPermission(context!!, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

        // True only when all three are granted; one missing permission re-requests all three.
        if (hasRecordPermission && hasWriteExternalStorage && hasLocation) {
            return true
        }

        // Checking and requesting happen in one call, so a false return always means a permission
        // dialog has been requested. Asked by the fragment, the answer comes back to its
        // onRequestPermissionsResult.
        requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_COARSE_LOCATION), Constants.PERMISSIONS)
        return false
    }
    /**
     * -1 means no diagnostic is waiting, 0 means express and 1 means full; it is written only by
     * startDiagnostic when permissions are missing.
     */
    private var clicked : Int = -1
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The request code must match the one passed in checkPermissions. All three results must
        // be granted, so the order of the requested permissions does not matter here.
        if (requestCode == Constants.PERMISSIONS && grantResults.size == 3 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                grantResults[1] == PackageManager.PERMISSION_GRANTED &&
                grantResults[2] == PackageManager.PERMISSION_GRANTED) {
            // With clicked at -1, as after the request made from onViewCreated, no diagnostic
            // starts.
            when (clicked) {
                0 -> presenter.startExpress(uuid)
                1 -> presenter.startFull(uuid)
            }
        }
    }

    /**
     * Builds the profile layout with Anko and stores the name text, spinner, status text and both
     * cards in this fragment's fields as each is created. The avatar and status views get the ids
     * that onViewCreated looks up.
     */
    private fun provideView(): View = UI {
        frameLayout {
            lparams {
                width = matchParent
                height = matchParent
            }

            backgroundColor = ContextCompat.getColor(context, R.color.darker_grey)

            verticalLayout {
                lparams {
                    width = matchParent
                    height = matchParent
                }

                frameLayout {
                    lparams {
                        width = matchParent
                        height = wrapContent
                        margin = dip(8)
                    }

                    backgroundResource = R.drawable.background_navigation

                    textView {

                        lparams {
                            width = matchParent
                            height = wrapContent
                            gravity = Gravity.CENTER_VERTICAL
                            horizontalMargin = dip(24)
                            verticalMargin = dip(4)
                        }

                        gravity = Gravity.CENTER_VERTICAL
                        textSize = 20f
                        textColor = Color.WHITE
                        typeface = Constants.getTypeface(context, Constants.EXO_2_BOLD)
                        this@ProfileFragment.nameTextView = this
                    }

                    spinner {
                        setPopupBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.background_user_spinner))
                        this@ProfileFragment.userIcon = this
                        lparams {
                            width = wrapContent
                            height = wrapContent
                            gravity = Gravity.END or Gravity.CENTER_VERTICAL
                            horizontalMargin = dip(8)
                            verticalMargin = dip(4)
                        }

                    }
                }

                frameLayout {
                    lparams {
                        width = wrapContent
                        height = wrapContent
                        bottomMargin = dip(12)
                    }

                    backgroundResource = R.drawable.ic_laeneco_logo

                    // The avatar is 220dp, centered in the logo frame and starts invisible;
                    // setAvatar changes only its image.
                    imageView {
                        id = R.id.avatar
                        lparams {
                            width = dip(220)
                            height = dip(220)
                            gravity = Gravity.CENTER

                        }

                    }.visibility = View.INVISIBLE
                }

                linearLayout {
                    gravity = Gravity.CENTER

                    lparams {
                        width = wrapContent
                        height = wrapContent
                    }

                    orientation = LinearLayout.HORIZONTAL

                    imageView {
                        id = R.id.bluetooth_status
                        lparams {
                            width = wrapContent
                            height = wrapContent
                            margin = dip(4)
                        }

                        // The indicator starts red with connection0, matching isConnected's
                        // initial false, until a LaenecoConnected event arrives.
                        imageResource = R.drawable.oval_red

                    }

                    textView {
                        id = R.id.bluetooth_status_text
                        lparams {
                            width = wrapContent
                            height = wrapContent
                        }

                        text = getString(R.string.connection0)
                        textColor = Color.WHITE
                        textSize = 12f
                        gravity = Gravity.CENTER_VERTICAL
                        typeface = Constants.getTypeface(context, Constants.EXO_2_REGULAR)
                        this@ProfileFragment.statusText = this
                    }
                }

                linearLayout {

                    lparams {
                        width = matchParent
                        height = wrapContent
                        margin = dip(16)
                        rightMargin = dip(32)
                        leftMargin = dip(32)
                        orientation = LinearLayout.HORIZONTAL
                    }

                    gravity = Gravity.CENTER_HORIZONTAL


                    cardView {

                        // Assigned here so onViewCreated can attach the express click handler;
                        // cardFull below is assigned the same way.
                        this@ProfileFragment.cardExpress = this

                        lparams {
                            width = wrapContent
                            height = wrapContent
                            margin = dip(8)
                        }

                        linearLayout {
                            lparams {
                                width = matchParent
                                height = wrapContent
                                margin = dip(16)
                            }

                            gravity = Gravity.CENTER
                            backgroundResource = R.drawable.ic_express

                            textView {
                                lparams {
                                    width = wrapContent
                                    height = wrapContent
                                    margin = dip(8)
                                    gravity = Gravity.CENTER_HORIZONTAL
                                }
                                gravity = Gravity.CENTER
                                text = getString(R.string.profile_express_diagnostic)
                                textColor = Color.WHITE
                                textSize = 14f
                                typeface = Constants.getTypeface(context, Constants.EXO_2_MEDIUM)
                                textAlignment = View.TEXT_ALIGNMENT_CENTER
                            }
                        }

                    }
                    cardView {
                        this@ProfileFragment.cardFull = this
                        lparams {
                            width = wrapContent
                            height = wrapContent
                            margin = dip(8)
                        }

                        linearLayout {

                            lparams {
                                width = matchParent
                                height = wrapContent
                                margin = dip(16)
                            }

                            gravity = Gravity.CENTER
                            backgroundResource = R.drawable.ic_full

                            textView {
                                lparams {
                                    width = wrapContent
                                    height = wrapContent
                                    margin = dip(8)
                                    gravity = Gravity.CENTER_HORIZONTAL
                                }
                                gravity = Gravity.CENTER
                                text = getString(R.string.profile_full_diagnostic)
                                textColor = Color.WHITE
                                textSize = 14f
                                typeface = Constants.getTypeface(context, Constants.EXO_2_MEDIUM)
                                textAlignment = View.TEXT_ALIGNMENT_CENTER
                            }
                        }

                    }
                }
            }
        }

    }.view
}
