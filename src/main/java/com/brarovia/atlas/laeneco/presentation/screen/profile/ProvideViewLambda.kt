/*
 * Builds the profile screen as an Anko view tree inside one ConstraintLayout and hands the views
 * the fragment needs back to it by assigning the fragment's fields. invoke first creates every
 * child: a spinner drawn as the user icon, the avatar, the name, the connection dot and label, a
 * card list and two fixed cards for the express and full modes. A single applyConstraintSet block
 * then positions them all. The fragment must provide its grid layout manager before the call, and
 * it gets its view fields only after the call. Views kept as local vals are referenced only by the
 * constraint block.
 */
package com.brarovia.atlas.laeneco.presentation.screen.profile

import android.support.constraint.ConstraintSet.PARENT_ID
import android.support.v4.app.Fragment
import android.text.TextUtils
import android.view.View
import com.brarovia.atlas.laeneco.Constants
import com.brarovia.atlas.laeneco.R
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.cardview.v7.cardView
import org.jetbrains.anko.constraint.layout.ConstraintSetBuilder.Side.BOTTOM
import org.jetbrains.anko.constraint.layout.ConstraintSetBuilder.Side.END
import org.jetbrains.anko.constraint.layout.ConstraintSetBuilder.Side.START
import org.jetbrains.anko.constraint.layout.ConstraintSetBuilder.Side.TOP
import org.jetbrains.anko.constraint.layout.applyConstraintSet
import org.jetbrains.anko.constraint.layout.constraintLayout
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.spinner
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

/**
 * Builds the profile screen layout and binds its views to [fragment].
 */
internal class ProvideViewLambda(private val fragment: ProfileFragment): (AnkoContext<Fragment>) -> Unit {

    /**
     * Must run on a fragment whose gridLayout is already set, because it is read while the
     * recycler is created. The fragment fields userIcon, nameTextView, statusText, cardRecycler,
     * cardExpress and cardFull are assigned only here.
     */
    override fun invoke(view: AnkoContext<Fragment>) {

        with(view){
            constraintLayout {

                // The spinner itself is the visible user icon: the drawable is its background at a
                // fixed 24x24 dp.
                fragment.userIcon = spinner {
                    id = R.id.user_list
                    backgroundResource = R.drawable.ic_user_icon
                }.lparams(width=dip(24), height = dip(24))

                val avatar = imageView {
                    id = R.id.avatar
                }.lparams(width=dip(40), height = dip(40))

                fragment.nameTextView = textView {
                    id = View.generateViewId()
                    text = ""
                    textSize = 17f
                    textColorResource = R.color.textBlack
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END

                }.lparams(width = wrapContent, height = wrapContent) {
                    // constrainedWidth makes the wrap_content width still obey the START and END
                    // constraints set below. A long name is therefore held between the user icon
                    // and the status dot, with an 8 dp gap on each side, and with maxLines 1 it is
                    // cut with an ellipsis at the end.
                    constrainedWidth = true
                }

                val bluetoothStatus = imageView {
                    // This fixed id is referenced directly by the user icon's END constraint, so
                    // changing it breaks that link. The red oval is shown until other code
                    // replaces the image.
                    id = R.id.bluetooth_status
                    imageResource = R.drawable.oval_red
                }.lparams(width = dip(9), height = dip(9))

                fragment.statusText = textView {
                    id = R.id.bluetooth_status_text
                    textSize = 8f
                    setText(R.string.connection0)
                }

                fragment.cardRecycler = recyclerView {
                    id = View.generateViewId()
                    // Read from the fragment at build time, so gridLayout must already exist when
                    // invoke runs.
                    layoutManager = fragment.gridLayout
                }

                // The card views are stored on the fragment, while their icons and labels stay
                // local. Those icons and labels are tied to the cards only through constraints, so
                // moving a card moves its contents with it.
                fragment.cardExpress = cardView {
                    id = View.generateViewId()
                    radius = 5f
                }.lparams(width = dip(322), height = dip(72))

                // Card contents are siblings drawn above the card through elevation
                val expressBackground = imageView {
                    id = View.generateViewId()
                    elevation = Constants.VIEW_LAYER_2
                    imageResource = R.drawable.rectangle_icon_bg_green
                }.lparams(width = dip(50), height = dip(50))

                val expressIcon = imageView {
                    id = View.generateViewId()
                    elevation = Constants.VIEW_LAYER_3
                    imageResource = R.drawable.ic_express_diag
                }.lparams(width = dip(23), height = dip(33))

                val expressTitle = textView {
                    id = View.generateViewId()
                    elevation = Constants.VIEW_LAYER_2
                    textSize = 16f
                    textColorResource = R.color.colorPrimaryDark
                    setText(R.string.express_diag)

                }

                val expressTiming = textView {
                    id = View.generateViewId()
                    elevation = Constants.VIEW_LAYER_2
                    textSize = 12f
                    textColorResource = R.color.colorPrimaryDark
                    setText(R.string.express_timing)
                }

                fragment.cardFull = cardView {
                    id = View.generateViewId()
                    radius = 5f
                }.lparams(width = dip(322), height = dip(72))

                // Unlike the express background, this one uses VIEW_LAYER_3, the same elevation as
                // its icon.
                val fullBackground = imageView {
                    id = View.generateViewId()
                    elevation = Constants.VIEW_LAYER_3
                    imageResource = R.drawable.rectangle_icon_bg_pink
                }.lparams(width = dip(50), height = dip(50))

                val fullIcon = imageView {
                    id = View.generateViewId()
                    elevation = Constants.VIEW_LAYER_3
                    imageResource = R.drawable.ic_full_diag
                }.lparams(width = dip(31), height = dip(28))

                val fullTitle = textView {
                    id = View.generateViewId()
                    elevation = Constants.VIEW_LAYER_2
                    textSize = 16f
                    textColorResource = R.color.colorPrimaryDark
                    setText(R.string.full_diag)

                }

                val fullTiming = textView {
                    id = View.generateViewId()
                    elevation = Constants.VIEW_LAYER_2
                    textSize = 12f
                    textColorResource = R.color.colorPrimaryDark
                    setText(R.string.full_timing)
                }

                cardView {
                    id = View.generateViewId()
                    radius = 5f
                }
                imageView {
                    id = View.generateViewId()
                }
                imageView {
                    id = View.generateViewId()
                }

                // Must come after every child is added. The block clones a ConstraintSet from the
                // layout's current children, adds these connections and applies the set back, so a
                // view added later would get no constraints from it.
                applyConstraintSet {
                    // Pinned to the top-right corner, 14 dp down and 16 dp in; the status dot is
                    // placed 3 dp above it.
                    fragment.statusText {
                        connect(
                                TOP to TOP of PARENT_ID margin dip(14),
                                END to END of PARENT_ID margin dip(16)
                        )
                    }

                    // This END link to the dot, together with the dot's START link back to the
                    // icon, joins the two views into a horizontal chain between the parent's start
                    // and end edges.
                    fragment.userIcon {
                        connect(
                                START to START of PARENT_ID margin dip(16),
                                TOP to TOP of PARENT_ID margin dip(11),
                                BOTTOM to BOTTOM of PARENT_ID margin dip(677),
                                END to START of R.id.bluetooth_status margin dip(8)
                        )
                    }

                    bluetoothStatus {
                        connect(
                                BOTTOM to TOP of fragment.statusText margin dip(3),
                                START to END of fragment.userIcon margin dip(8),
                                END to END of PARENT_ID margin dip(16)
                        )
                    }

                    // Spans the area 28 dp in from each side, from 22 dp below the user icon down
                    // to 111 dp above the parent's bottom.
                    fragment.cardRecycler {
                        connect(
                                START to START of PARENT_ID margin dip(28),
                                TOP to BOTTOM of fragment.userIcon margin dip(22),
                                END to END of PARENT_ID margin dip(28),
                                BOTTOM to BOTTOM of PARENT_ID margin dip(111)
                        )
                    }

                    // Only a horizontal constraint is set here, 8 dp right of the user icon; the
                    // name text is then placed 4 dp below the avatar.
                    avatar {
                        connect(
                                START to END of fragment.userIcon margin dip(8)
                        )
                    }

                    fragment.nameTextView {
                        connect(
                                START to END of fragment.userIcon margin dip(8),
                                END to START of bluetoothStatus margin dip(8),
                                TOP to BOTTOM of avatar margin dip(4)
                        )
                    }

                    // Uses the same top anchor and side margins as the recycler, so both begin 22
                    // dp below the user icon at the same position.
                    fragment.cardExpress {
                        connect(
                                START to START of PARENT_ID margin dip(28),
                                TOP to BOTTOM of fragment.userIcon margin dip(22),
                                END to END of PARENT_ID margin dip(28)
                        )
                    }

                    // The 50 dp square sits 12 dp in from the card's start and 11 dp down, leaving
                    // 72 - 11 - 50 = 11 dp below it, so it is vertically centred in the 72 dp
                    // card.
                    expressBackground {
                        connect(
                                START to START of fragment.cardExpress margin dip(12),
                                TOP to TOP of fragment.cardExpress margin dip(11)
                        )
                    }

                    // Pinning all four edges to the 50 dp background centres the 23x33 dp icon on
                    // it; which of the two draws on top depends on their elevation values.
                    expressIcon {
                        connect(
                                START to START of expressBackground,
                                END to END of expressBackground,
                                TOP to TOP of expressBackground,
                                BOTTOM to BOTTOM of expressBackground
                        )
                    }

                    // The title starts 12 + 50 + 16 = 78 dp from the card's start edge and 14 dp
                    // below its top; the timing line is left-aligned with it, 2 dp lower.
                    expressTitle {
                        connect(
                                START to END of expressBackground margin dip(16),
                                TOP to TOP of fragment.cardExpress margin dip(14)
                        )
                    }

                    expressTiming {
                        connect(
                                START to START of expressTitle,
                                TOP to BOTTOM of expressTitle margin dip(2)
                        )
                    }

                    // Stacked 8 dp under the express card, so its top lies 22 + 72 + 8 = 102 dp
                    // below the user icon.
                    fragment.cardFull {
                        connect(
                                START to START of PARENT_ID margin dip(28),
                                TOP to BOTTOM of fragment.cardExpress margin dip(8),
                                END to END of PARENT_ID margin dip(28)
                        )
                    }

                    // Uses the same offsets as the express card's contents, so the two cards'
                    // icons and labels line up vertically.
                    fullBackground {
                        connect(
                                START to START of fragment.cardFull margin dip(12),
                                TOP to TOP of fragment.cardFull margin dip(11)
                        )
                    }

                    fullIcon {
                        connect(
                                START to START of fullBackground,
                                END to END of fullBackground,
                                TOP to TOP of fullBackground,
                                BOTTOM to BOTTOM of fullBackground
                        )
                    }

                    fullTitle {
                        connect(
                                START to END of fullBackground margin dip(16),
                                TOP to TOP of fragment.cardFull margin dip(14)
                        )
                    }

                    fullTiming {
                        connect(
                                START to START of fullTitle,
                                TOP to BOTTOM of fullTitle margin dip(2)
                        )
                    }
                }
            }
        }
    }

}
