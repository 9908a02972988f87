/*
 * Supplies a pager with two guide slides created once in the constructor. getItem returns those
 * same instances by position, and onDestroy lets the owner release the resources held by the
 * GuideThirdSlideFragment slide.
 */
package com.brarovia.atlas.laeneco.presentation.screen.guide

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter

import com.brarovia.atlas.laeneco.presentation.screen.guide.slides.GuideFirstSlideFragment
import com.brarovia.atlas.laeneco.presentation.screen.guide.slides.GuideThirdSlideFragment

class GuidePagerAdapter(fragmentManager: FragmentManager?) : FragmentStatePagerAdapter(fragmentManager) {
    private val fragments: MutableList<Fragment> = ArrayList()

    init {
        fragments.add(GuideFirstSlideFragment())
        fragments.add(GuideThirdSlideFragment())
    }

    /**
     * Returns the stored instance rather than a new one, so position must be 0 or 1.
     */
    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount() = fragments.size

    /**
     * The owner must call this itself, because the base adapter has no such hook.
     */
    fun onDestroy() {
        fragments
            .filter { it is GuideThirdSlideFragment }
            .forEach { (it as GuideThirdSlideFragment).clearResources() }
    }
}
