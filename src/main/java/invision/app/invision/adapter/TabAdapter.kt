/*
 * Supplies the pages and titles of a tabbed pager, choosing them from the configuration's option.
 * Chat only gives a messages page at position 0, video only gives a call history page at 0, and
 * both gives messages at 0 and call history at 1. getItem and getPageTitle read the option on each
 * call and map positions the same way, so the page at a position and its title stay matched. The
 * page count comes from the totalTabs passed in, not from the option.
 */
package invision.app.invision.adapter

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import invision.app.invision.chatsdk.CallHistoryFragment
import invision.app.invision.chatsdk.MessageFragment
import invision.app.invision.helper.Configuration
import invision.app.invision.helper.Options

class TabAdapter(
    var context: Context,
    fm: FragmentManager,
    var totalTabs: Int,
    val configuration: Configuration
) : FragmentPagerAdapter(fm) {
    // this is for fragment tabs
    override fun getItem(position: Int): Fragment {
        return when (configuration.getOption()) {
            Options.ChatOnly -> {
                when (position) {
                    0 -> {
                        // The message page is built with the same configuration object this
                        // adapter holds.
                        MessageFragment.instance(configuration)
                    }
                    else -> {
                        getItem(position)
                    }
                }
            }
            Options.VideoOnly -> {
                when (position) {
                    0 -> {
                        CallHistoryFragment.instance()
                    }
                    else -> {
                        getItem(position)
                    }
                }
            }
            Options.Both -> {
                when (position) {
                    0 -> {
                        MessageFragment.instance(configuration)
                    }
                    1 -> {
                        CallHistoryFragment.instance()
                    }
                    else -> {
                        getItem(position)
                    }
                }
            }
        }

    }

    // this is for total count
    override fun getCount(): Int {
        // totalTabs is a var, so the count is whatever it holds when the pager asks.
        return totalTabs
    }

    // this is for tab title
    override fun getPageTitle(position: Int): CharSequence? {
        // Titles follow the position mapping in getItem. For example, with Both, position 1 gives
        // CALLS, and any position with no page gets an empty title.
        return when (configuration.getOption()) {
            Options.ChatOnly -> {
                when (position) {
                    0 -> {
                        "CHATS"
                    }
                    else -> {
                        ""
                    }
                }
            }
            Options.VideoOnly -> {
                when (position) {
                    0 -> {
                        "CALLS"
                    }
                    else -> {
                        ""
                    }
                }
            }
            Options.Both -> {
                when (position) {
                    0 -> {
                        "CHATS"
                    }
                    1 -> {
                        "CALLS"
                    }
                    else -> {
                        ""
                    }
                }
            }
        }

    }
}
