/*
 * Handles the result of loading a user. It writes the name into the profile fragment and
 * subscribes to the measurements for the fragment's uuid, which creates, extends or refreshes the
 * card list. It then sets the avatar from the same user.
 */
package com.brarovia.atlas.laeneco.presentation.screen.profile

import android.widget.ImageView
import com.brarovia.atlas.laeneco.data.model.MeasurementDatabaseModel
import com.brarovia.atlas.laeneco.data.model.UserDatabaseModel
import com.brarovia.atlas.laeneco.presentation.adapters.MeasurementsAdapter
import io.reactivex.functions.BiConsumer

internal class UserDataConsumer(
    private val fragment: ProfileFragment,
    private val avatar: ImageView
) : BiConsumer<UserDatabaseModel?, Throwable?> {
    override fun accept(user: UserDatabaseModel?, throwable: Throwable?) {
        // On error user is null, and the screen is left as it is.
        if (user == null) return
        fragment.nameTextView.text = user.name
        // The subscription is added to the fragment's disposable container, so it is tracked with
        // the fragment's other subscriptions.
        fragment.disposable.add(
            fragment.presenter.getMeasurements(fragment.uuid)
                .subscribe { measurements: List<MeasurementDatabaseModel> ->
                    // First load creates the adapter; a longer list means one new measurement was appended
                    if (fragment.cardRecycler.adapter == null) {
                        fragment.adapter = MeasurementsAdapter(measurements.toMutableList())
                        fragment.cardRecycler.adapter = fragment.adapter
                    } else if (fragment.adapter.getItemCount() < measurements.size) {
                        fragment.adapter.addMeasurement(measurements.last())
                        // For example, an adapter holding 3 items and a list of 4 appends the
                        // fourth item and scrolls to index 3.
                        fragment.cardRecycler.smoothScrollToPosition(measurements.size - 1)
                    } else {
                        // An equal or shorter list replaces the adapter's whole contents with no
                        // scrolling.
                        fragment.adapter.updateMeasurements(measurements.toMutableList())
                    }
                }
        )
        fragment.setAvatar(user, avatar)
    }

}
