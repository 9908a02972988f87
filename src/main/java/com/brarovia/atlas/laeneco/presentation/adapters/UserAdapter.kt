/*
 * Backs a spinner of users, building both the closed view and the drop-down rows with one shared
 * routine. The last entry is always drawn as an "add new user" row, and the entry whose uuid
 * matches the adapter's uuid is shown in larger text. Other entries get a close button. Deleting
 * goes through a yes/no dialog. On confirm, a DeleteUser event is published on RxBus. Then either
 * the row is dropped from the list or, for the matching user, the saved uuid is cleared and a
 * ChangeFragment event asks for the register screen.
 */
package com.brarovia.atlas.laeneco.presentation.adapters

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import com.brarovia.atlas.laeneco.Constants
import com.brarovia.atlas.laeneco.R
import com.brarovia.atlas.laeneco.data.SharedPreferencesHelper
import com.brarovia.atlas.laeneco.data.model.UserDatabaseModel

import java.util.ArrayList

import unnamed.RxBus

/**
 * uuid marks the entry drawn in larger text and deleted through removeCurrentUser rather than
 * removeUser.
 */
class UserAdapter(
        context: Context,
        private val resource: Int,
        private var objects: ArrayList<UserDatabaseModel>,
        private val prefs: SharedPreferencesHelper,
        val uuid: String
) : ArrayAdapter<UserDatabaseModel>(context, resource, objects) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return getCorrelatedView(convertView, parent, position)
    }

    /**
     * The passed-in view is reused when convertView is given, so each branch sets the icon and
     * text it relies on.
     */
    private fun getCorrelatedView(convertView: View?, parent: ViewGroup, position: Int): View {
        var view: View

        if (convertView == null) {
            val inflater = LayoutInflater.from(context)
            view = inflater.inflate(R.layout.spinner_layout, parent, false)

        } else {
            view = convertView
        }

        val currentUser = objects[position]
        val name = currentUser.name
        val icon = view.findViewById<ImageView>(R.id.item_action_button)
        val nameView = view.findViewById<TextView>(R.id.item_name)

        // The last position is drawn as the add row whatever record sits there, and its click
        // listener is cleared so that row deletes nobody.
        if (position == objects.size - 1) {
            icon?.setBackgroundDrawable(context.getDrawable(R.drawable.ic_add_user))
            icon?.setOnClickListener(null)
            icon?.visibility = View.VISIBLE
            nameView?.text = context.getString(R.string.add_new_user)
            nameView?.textSize = 15f

        } else if (currentUser.uuid == uuid) {
            nameView?.text = name
            nameView?.textSize = 17f

            // The matching user's close button shows only when the list holds at most two entries;
            // e.g. size 2 shows it and size 3 hides it.
            if (objects.size > 2) {
                icon?.visibility = View.GONE
            } else {
                icon?.setBackgroundResource(R.drawable.close_button)
                icon?.visibility = View.VISIBLE
                icon?.setOnClickListener { removeCurrentUser(currentUser.uuid) }
            }

        } else  {
            icon?.setBackgroundResource(R.drawable.close_button)
            icon?.visibility = View.VISIBLE
            nameView?.text = name
            nameView?.textSize = 15f

            icon?.setOnClickListener {
                // The position captured at bind time is the one removed from the list after
                // confirmation.
                removeUser(position, currentUser.uuid)
            }
        }

        return view
    }

    private fun removeUser(position: Int, uuid: String) {
        showDeleteUserDialog(DialogInterface.OnClickListener { _, _ ->
            RxBus.publish(RxBus.DeleteUser(uuid))
            // The list is changed only after the event is sent, and then the spinner is redrawn.
            objects.removeAt(position)
            notifyDataSetChanged()
        })
    }

    private fun removeCurrentUser(uuid: String) {
        showDeleteUserDialog(DialogInterface.OnClickListener { _, _ ->
            RxBus.publish(RxBus.DeleteUser(uuid))
            // The matching user is not taken out of the list here; instead the saved uuid is
            // cleared and the app is sent to the register screen.
            prefs.removeCurrentUserUuid()
            val bundle = Bundle()
            bundle.putString(Constants.CHANGE_FRAGMENT, Constants.FRAGMENT_REGISTER)
            RxBus.publish(RxBus.ChangeFragment(bundle))
        })
    }

    /**
     * Nothing is deleted until the positive button is pressed; the negative button only dismisses
     * the dialog.
     */
    private fun showDeleteUserDialog(positiveClickListener: DialogInterface.OnClickListener) {
        val builder = AlertDialog.Builder(context)

        builder.setTitle(R.string.delete_dialog_title)
        builder.setMessage(R.string.delete_dialog_message)
        builder.setPositiveButton(R.string.yes, positiveClickListener)
        builder.setNegativeButton(R.string.no,
                DialogInterface.OnClickListener {
                    dialogInterface, _ -> dialogInterface.dismiss()
                })

        builder.show()
    }

    /**
     * Drop-down rows use the same builder as the closed spinner, so both show the same icons and
     * delete actions.
     */
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return getCorrelatedView(convertView, parent, position)
    }
}
