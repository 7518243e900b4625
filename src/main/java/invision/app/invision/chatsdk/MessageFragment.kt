/*
 * Shows the user's chat channels, newest activity first, with a search box, a progress bar and an
 * empty-state image. `instance()` puts the `Configuration` into the arguments, and `onCreateView`
 * reads it back. A "SYNC" broadcast and every `onResume` rebuild the list from `TwilioHelper`. The
 * fragment is handed to both `TwilioHelper.getChannelList` and `MessageAdapter` as the
 * `ClickInterface`. `onItemClick` reads its position argument as an event code: -1 opens a chat, 0
 * adds a channel, 1 updates one and 2 only hides the progress bar.
 */
package invision.app.invision.chatsdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.twilio.chat.Channel
import invision.app.invision.adapter.MessageAdapter
import invision.app.invision.helper.Configuration
import invision.app.invision.helper.TwilioHelper
import invision.app.invision.interfaces.ClickInterface

class MessageFragment : Fragment(), View.OnClickListener, ClickInterface {

    /**
     * Set only in `onCreateView`; reading it before then throws.
     */
    lateinit var configuration: Configuration
    private var adapter: MessageAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The key matches the one `instance()` writes.
        configuration = (arguments?.getSerializable("configuration") as Configuration)
        return inflater.inflate(R.layout.fragment_message, container, false)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Paired with the unregister in `onDestroyView`, so one receiver is live per view.
        activity?.registerReceiver(twilioSync, IntentFilter("SYNC"))
        // Stays visible until the list turns out empty or an `onItemClick` event hides it.
        requireView().findViewById<ProgressBar>(R.id.progressbar)?.visibility = View.VISIBLE
        setListener()
    }

    override fun onResume() {
        super.onResume()
        // The adapter is rebuilt on each resume, so the list reflects the channels `TwilioHelper`
        // holds at that moment.
        setMessageAdapter()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.backImage -> {
                activity!!.onBackPressed()
            }
        }
    }

    private fun setMessageAdapter() {
        // This is null when `TwilioHelper.getInstance()` is null; `null == 0` is false, so a null
        // list takes the non-empty branch below and shows the RecyclerView.
        val channelList = TwilioHelper.getInstance()?.getChannelList(this, activity)
        if (channelList?.size == 0) {
            requireView().findViewById<ProgressBar>(R.id.progressbar)?.visibility = View.GONE
        }
        // Channels dated 10:00 and 12:00 come out as 12:00, then 10:00; a null `lastMessageDate`
        // sorts last.
        val list = channelList?.sortedWith(compareByDescending { it.lastMessageDate })?.toMutableList()

        // This replaces any previous adapter; the search watcher reads the field at each
        // keystroke, so it always filters the current one.
        adapter = MessageAdapter(this, list)

        val rvMessage = requireView().findViewById<RecyclerView>(R.id.rvMessage)
        rvMessage.layoutManager = LinearLayoutManager(rvMessage.context, LinearLayoutManager.VERTICAL, false)
        rvMessage.adapter = adapter
        rvMessage.itemAnimator = DefaultItemAnimator()
        rvMessage.setHasFixedSize(true)

        // The empty image and the list are shown one at a time.
        if (channelList?.size == 0) {
            requireView().findViewById<ImageView>(R.id.emptyStateIV).visibility = View.VISIBLE
            rvMessage.visibility = View.GONE
        } else {
            requireView().findViewById<ImageView>(R.id.emptyStateIV).visibility = View.GONE
            rvMessage.visibility = View.VISIBLE
        }
    }

    /**
     * Each broadcast shows the progress bar again before the rebuild.
     */
    var twilioSync: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            requireView().findViewById<ProgressBar>(R.id.progressbar).visibility = View.VISIBLE
            setMessageAdapter()
        }
    }

    // Registered with each view in onViewCreated, so it goes with that view.
    override fun onDestroyView() {
        activity?.unregisterReceiver(twilioSync)
        super.onDestroyView()
    }

    override fun onItemClick(position: Int, data: Any?) {
        // Channel events keep coming after the view is gone; onResume rebuilds the list for a new one.
        if (view == null) return
        when (position) {
            // open the chat screen for the tapped channel
            -1 -> {
                val intent = Intent(context!!, ChatActivity::class.java)
                // `ChatActivity` gets the channel through `TwilioHelper`, not the intent, and the
                // configuration under the key "config".
                TwilioHelper.getInstance()?.setTwilioChannel(data as Channel)
                intent.putExtra("config", configuration)
                startActivity(intent)
            }

            // a channel was added
            0 -> {
                requireView().findViewById<ProgressBar>(R.id.progressbar)?.visibility = View.GONE
                if (data != null) {
                    // A null channel is ignored; once one is added, the list replaces the empty
                    // image.
                    adapter?.addChannel(data as Channel)
                    requireView().findViewById<ImageView>(R.id.emptyStateIV).visibility = View.GONE
                    requireView().findViewById<RecyclerView>(R.id.rvMessage).visibility = View.VISIBLE
                }
            }

            // only hide the progress bar
            2 -> {
                requireView().findViewById<ProgressBar>(R.id.progressbar)?.visibility = View.GONE
            }

            // a channel was updated
            1 -> {
                requireView().findViewById<ProgressBar>(R.id.progressbar)?.visibility = View.GONE
                adapter?.updateChannel(data as Channel)
            }
        }
    }

    private fun setListener() {
        requireView().findViewById<EditText>(R.id.etSearch).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Before the first `onResume` builds an adapter, typed text is ignored.
                adapter?.search(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
    }

    companion object {
        /**
         * Use this instead of the constructor so `onCreateView` finds its configuration.
         */
        fun instance(configuration: Configuration): MessageFragment {
            val fragment = MessageFragment()
            val bundle = Bundle()
            // Works because `Configuration` is `Serializable`.
            bundle.putSerializable("configuration", configuration)
            fragment.arguments = bundle
            return fragment
        }
    }
}
