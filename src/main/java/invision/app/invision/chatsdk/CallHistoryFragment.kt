package invision.app.invision.chatsdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import invision.app.invision.adapter.CallHistoryAdapter
import invision.app.invision.helper.ApiUtils
import invision.app.invision.helper.ConnectionHelper
import invision.app.invision.helper.VetsChatClient
import invision.app.invision.interfaces.ClickInterface
import invision.app.invision.model.CallHistoryModel
import invision.app.invision.model.ResponseWrapper
import invision.app.invision.model.RetrofitBaseCallBack

import kotlinx.android.synthetic.main.fragment_call_history.view.*

class CallHistoryFragment : Fragment(), ClickInterface {

    private lateinit var adapter: CallHistoryAdapter
    companion object {
        fun instance(): CallHistoryFragment {
            return CallHistoryFragment()
        }
    }
    // This is the next page to request. It advances after every answered request, even an empty
    // one, stays after a failed one, and goes back to 1 whenever the list is reloaded.
    var page = 1
    // When true, another page may be requested. The scroll listener clears it before requesting,
    // and the response, or a missing network, sets it again, so scrolling triggers one request at
    // a time.
    var loading = true
    private lateinit var rvManager: LinearLayoutManager
    // Goes up whenever the list starts again from page 1 or its view goes, so that an answer to a
    // request made before that is dropped.
    private var listVersion = 0
    private val firstLoadHandler = Handler(Looper.getMainLooper())
    // A "CALL_END" broadcast rebuilds the list from page 1, so the call that just finished
    // appears.
    var callEndReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            page = 1
            listVersion++
            adapter.clearList()
            getHistory(page)
        }
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_call_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHistoryAdapter()
        activity?.registerReceiver(callEndReceiver, IntentFilter("CALL_END"))
        // The first load runs on the main thread two seconds after the view is created, unless the
        // view goes first. It starts from page 1 with an emptied list.
        firstLoadHandler.postDelayed({
                page = 1
                listVersion++
                adapter.clearList()
                getHistory(page)

        }, 2000)

    }

    // Registered and posted with each view in onViewCreated, so both go with that view.
    override fun onDestroyView() {
        activity?.unregisterReceiver(callEndReceiver)
        firstLoadHandler.removeCallbacksAndMessages(null)
        listVersion++
        super.onDestroyView()
    }


    private fun setHistoryAdapter() {
        rvManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        adapter = CallHistoryAdapter(this@CallHistoryFragment)
        requireView().rvHistory.layoutManager = rvManager
        requireView().rvHistory.adapter = adapter
        requireView().rvHistory.itemAnimator = DefaultItemAnimator()
        requireView().rvHistory.setHasFixedSize(true)
        setPagination()

    }


    private fun getHistory(page: Int) {
        val version = listVersion
        // Nothing is fetched without a network, and another page may then be asked for again.
        if (ConnectionHelper.isWiFiConnected(context)) {
            ApiUtils.getApiClient()
                .getCallHistory(
                    "Bearer " + VetsChatClient.token,
                    "guests",
                    VetsChatClient.apiKey,
                    page
                )
                .enqueue(object : RetrofitBaseCallBack<ResponseWrapper<CallHistoryModel>>() {
                    override fun onResponse(
                        response: ResponseWrapper<CallHistoryModel>?,
                        error: Error?
                    ) {
                        if (version != listVersion) return
                        // A non-empty page is appended, the list is shown, and the page counter
                        // advances.
                        if (response != null && response.data != null && response.data!!.list.size > 0) {
                            adapter.addData(response.data?.list!!)
                            requireView().rvHistory.visibility = View.VISIBLE
                            requireView().tvNoHistory.visibility = View.GONE
                            this@CallHistoryFragment.page = this@CallHistoryFragment.page + 1
                            loading = true
                        } else {
                            // Here page is the parameter holding the page that was requested, not
                            // the field. The empty-state text appears only when the first page
                            // comes back empty. A failed page is asked for again on the next scroll.
                            if (page == 1) {
                                requireView().rvHistory.visibility = View.GONE
                                requireView().tvNoHistory.visibility = View.VISIBLE
                            }
                            if (error == null) this@CallHistoryFragment.page = this@CallHistoryFragment.page + 1
                            loading = true
                        }
                    }

                })

        } else loading = true
    }


    fun setPagination() {
        requireView().rvHistory.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Only downward scrolls can trigger a load.
                if (dy > 0) {
                    val visibleItemCount: Int = requireView().rvHistory.childCount
                    val totalItemCount: Int = rvManager.itemCount
                    val pastVisibleItems: Int = rvManager.findFirstVisibleItemPosition()
                    if (loading) {
                        // This fires once the last item is on screen. For example, 5 visible rows
                        // starting at position 15 with 20 items gives 5 + 15 = 20, and 20 >= 20
                        // triggers the load.
                        if (visibleItemCount + pastVisibleItems >= totalItemCount) {
                            loading = false
                            getHistory(page)

                        }
                    }
                }
            }
        })
    }

    override fun onItemClick(position: Int, data: Any?) {

    }

}
