package com.daldatro.ooxx

import android.os.Bundle
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.daldatro.ooxx.aidl.TrafficStats
import com.daldatro.ooxx.baseadutils.myads.MyNativeAd
import com.daldatro.ooxx.baseadutils.myadstool.MyConfigTools
import com.daldatro.ooxx.bg.BaseService
import com.daldatro.ooxx.database.ProfileManager
import com.daldatro.ooxx.preference.DataStore

/**
 * The stored servers with their traffic. Picking one makes it the active server, tells the
 * activity and returns home.
 */
class ProfilesFragment : ToolbarFragment() {
    companion object {
        /** The live list, for the service callbacks that MainActivity passes on. */
        var instance: ProfilesFragment? = null
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(data: String)
    }

    private val servers = ProfileManager.getAllProfiles().orEmpty().toMutableList()

    /** This session's traffic per server id, until the service adds it to the stored totals. */
    private val sessionStats = HashMap<Long, TrafficStats>()
    private val nativeAd = MyNativeAd(MyConfigTools.nativeServer)
    val profilesAdapter: RecyclerView.Adapter<*> = ProfilesAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.layout_profiles, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list = view.findViewById<RecyclerView>(R.id.list)
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = profilesAdapter
        nativeAd.refreshAd(requireActivity(), view.findViewById<FrameLayout>(R.id.server_native))
    }

    override fun onDestroy() {
        instance = null
        nativeAd.onDestroy()
        super.onDestroy()
    }

    fun onTrafficUpdated(profileId: Long, stats: TrafficStats) {
        val index = servers.indexOfFirst { it.id == profileId }
        if (index < 0) return
        sessionStats[profileId] = stats
        profilesAdapter.notifyItemChanged(index)
    }

    /**
     * The session's traffic is in the stored totals now: the row is read again from the store.
     */
    fun onTrafficPersisted(profileId: Long) {
        val index = servers.indexOfFirst { it.id == profileId }
        if (index < 0) return
        ProfileManager.getProfile(profileId)?.let { servers[index] = it }
        sessionStats.remove(profileId)
        profilesAdapter.notifyItemChanged(index)
    }

    private inner class ProfileViewHolder(view: View) : RecyclerView.ViewHolder(view),
        View.OnClickListener {
        private val name: TextView = view.findViewById(R.id.profile_name)
        private val traffic: TextView = view.findViewById(R.id.profile_traffic)
        private val mark: TextView = view.findViewById(R.id.profile_mark)
        private lateinit var server: Server

        init {
            view.setOnClickListener(this)
        }

        fun bind(server: Server) {
            this.server = server
            name.text = server.formattedName
            val stats = sessionStats[server.id]
            traffic.text = getString(
                R.string.profiles_traffic,
                Formatter.formatFileSize(itemView.context, server.tx + (stats?.txTotal ?: 0)),
                Formatter.formatFileSize(itemView.context, server.rx + (stats?.rxTotal ?: 0))
            )
            // The active server is marked, as connected while MainActivity is.
            if (server.id == DataStore.profileId) {
                mark.visibility = View.VISIBLE
                mark.setText(
                    if ((activity as? MainActivity)?.state == BaseService.State.Connected) {
                        R.string.profiles_connected
                    } else R.string.profiles_active
                )
            } else mark.visibility = View.GONE
        }

        override fun onClick(v: View) {
            DataStore.profileId = server.id
            (activity as? OnFragmentInteractionListener)?.onFragmentInteraction(server.formattedName)
            parentFragmentManager.popBackStack()
        }
    }

    private inner class ProfilesAdapter : RecyclerView.Adapter<ProfileViewHolder>() {
        override fun getItemCount() = servers.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ProfileViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.layout_profile_item, parent, false)
        )

        override fun onBindViewHolder(holder: ProfileViewHolder, position: Int) =
            holder.bind(servers[position])
    }
}
