/*
 * Hosts the main VPN screen: it tracks the service state, drives a connect toggle, and swaps
 * profile fragments into a holder. A ShadowsocksConnection bound in onCreate reports state and
 * traffic through the Callback methods, and every state change goes through changeState, which
 * restyles the views, updates the fab and stats bar, and records the new state. User taps call
 * toggle or launchConnect, and a delayed runnable connects automatically unless a tap cancels it
 * first. A separately bound TimerService, a native ad, interstitial ads and a double-back exit
 * rule share the handlers and flags declared at the top.
 */
package com.daldatro.ooxx

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceDataStore

import com.daldatro.ooxx.aidl.IShadowsocksService
import com.daldatro.ooxx.aidl.ShadowsocksConnection
import com.daldatro.ooxx.aidl.TrafficStats
import com.daldatro.ooxx.baseadutils.myads.CacheMyInterstitialAd
import com.daldatro.ooxx.baseadutils.myads.MyInterstitialAd
import com.daldatro.ooxx.baseadutils.myads.MyNativeAd
import com.daldatro.ooxx.baseadutils.myadstool.FirebaseHelper
import com.daldatro.ooxx.baseadutils.myadstool.MyConfigTools
import com.daldatro.ooxx.bg.BaseService
import com.daldatro.ooxx.database.ProfileManager
import com.daldatro.ooxx.preference.DataStore
import com.daldatro.ooxx.preference.OnPreferenceDataStoreChangeListener
import com.daldatro.ooxx.tasker.TimerService
import com.daldatro.ooxx.utils.StartService
import com.daldatro.ooxx.widget.ListHolderListener
import com.daldatro.ooxx.widget.ServiceButton
import com.daldatro.ooxx.widget.StatsBar
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.snackbar.Snackbar

import java.net.InetSocketAddress
import java.net.Socket

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Receives service callbacks, profile-fragment selections and preference-store changes, all routed
 * back into the connection or changeState.
 */
class MainActivity : AppCompatActivity(), ShadowsocksConnection.Callback,
    ProfilesFragment.OnFragmentInteractionListener,
    OnPreferenceDataStoreChangeListener {
    private lateinit var chooseCity: TextView
    private lateinit var chooseCityIcon: ImageView
    lateinit var conText: TextView
    lateinit var conTimes: TextView
    lateinit var fab: ServiceButton
    lateinit var fabDaiTi: TextView
    private lateinit var homeNative: FrameLayout
    private var isBackPressedOnce = false
    lateinit var llToServer: LinearLayout
    lateinit var lott1: LottieAnimationView
    lateinit var lottSuccIcon: ImageView
    lateinit var mainToMe: ImageView
    lateinit var mainToSpeed: ImageView
    private lateinit var snackbar: CoordinatorLayout
    private lateinit var stats: StatsBar
    /**
     * Outside code can read this, but only changeState writes it, after the fab has been given the
     * previous value.
     */
    var state = BaseService.State.Idle
        private set
    private val backPressHandler = Handler(Looper.getMainLooper())
    /**
     * Holds autoRun. Every tap handler, the back callback and onDestroy remove it, so the
     * automatic connect fires only if the user does nothing for the whole delay posted in
     * onCreate.
     */
    private val firstAutoConnect = Handler(Looper.getMainLooper())
    private val autoRun = Runnable { launchConnect() }
    private val homeMyNativeAd = MyNativeAd(MyConfigTools.nativeHome)
    /**
     * Tracks the TimerService binding so that unbindTimerService only unbinds while a binding is
     * live.
     */
    private val serviceConnection: ServiceConnection =
        object : ServiceConnection {
            override fun onServiceConnected(
                className: ComponentName,
                service: IBinder
            ) {
                // The cast assumes TimerService returns its LocalBinder, which holds for a local
                // bind made through bindTimerService.
                val timerBinder = service as TimerService.LocalBinder
                timerService = timerBinder.service
                serviceBound = true
                timerBinder.setCallback(ServiceConnectedCallback(this@MainActivity))
            }

            override fun onServiceDisconnected(className: ComponentName) {
                serviceBound = false
            }
        }
    private var serviceBound = false
    private var timerService: TimerService? = null
    private lateinit var homePageShow: RelativeLayout

    private val connection = ShadowsocksConnection(true)
    /**
     * Starts the StartService contract. When the result is true, the permission-denied snackbar is
     * shown, and otherwise nothing happens here.
     */
    private val connect =
        registerForActivityResult(StartService()) { result ->
            if (result) snackbar()
                .setText(R.string.vpn_permission_denied)
                .show()
        }

    /**
     * Clears serviceBound before any reconnect. The timer service's onDestroy runs whenever a
     * service reference exists, even if the binding is already gone.
     */
    internal fun unbindTimerService() {
        if (serviceBound) {
            unbindService(serviceConnection)
            serviceBound = false
        }
        timerService?.onDestroy()
    }

    internal fun bindTimerService() {
        bindService(
            Intent(
                this,
                TimerService::class.java
            ), serviceConnection, BIND_AUTO_CREATE
        )
    }

    /**
     * Anchoring to the fab keeps the snackbar above the button, not behind it.
     */
    fun snackbar(text: CharSequence = ""): Snackbar {
        return Snackbar.make(snackbar, text, Snackbar.LENGTH_LONG).also {
            it.anchorView = fab
        }
    }

    override fun stateChanged(
        state: BaseService.State,
        profileName: String?,
        msg: String?
    ) {
        changeState(state, msg, true)
    }

    override fun trafficUpdated(
        profileId: Long,
        stats: TrafficStats
    ) {
        // Only profile id 0 feeds the stats bar. Every id, 0 included, is still forwarded to the
        // profiles fragment.
        if (profileId == 0L) this.stats.updateTraffic(
            stats.txRate,
            stats.rxRate,
            stats.txTotal,
            stats.rxTotal
        )
        // During Stopping, per-profile traffic is not passed to the fragment. The stats bar update
        // above still runs.
        if (state != BaseService.State.Stopping) {
            val profilesFragment =
                supportFragmentManager.findFragmentById(R.id.fragment_holder) as? ProfilesFragment
            profilesFragment?.onTrafficUpdated(profileId, stats)
        }
    }

    override fun trafficPersisted(profileId: Long) {
        ProfilesFragment.instance?.onTrafficPersisted(profileId)
    }

    /**
     * Single entry point for state changes from the service callbacks and onCreate. It restyles
     * the views per state, then passes both new and old state to the fab before overwriting
     * this.state.
     */
    private fun changeState(
        state: BaseService.State,
        msg: String? = null,
        animate: Boolean = true
    ) {
        when (state) {
            BaseService.State.Connected -> {
                // The interstitial for a successful connection is scheduled 1333 ms later. This
                // branch leaves labels and enabled states as the previous state set them.
                Handler(Looper.getMainLooper()).postDelayed({
                    MyInterstitialAd(
                        this,
                        MyConfigTools.succed,
                        ChangeStateSuccAdOne(this),
                        ChangeStateSuccAdTwo(this)
                    ).loadAndShowByPosition(true)
                }, 1333)
            }

            // While connecting, the main views and the navigation buttons are disabled, so a
            // second tap cannot start another toggle until a later state re-enables them.
            BaseService.State.Connecting -> {
                lott1.playAnimation()
                lott1.repeatCount = 10
                conText.text = "Connecting..."
                conText.visibility = View.INVISIBLE
                fabDaiTi.text = "Connecting..."
                conTimes.visibility = View.VISIBLE
                lottSuccIcon.visibility = View.GONE
                setViewsEnabled(
                    false, fab, lott1, conText, mainToMe,
                    mainToSpeed, fabDaiTi, lottSuccIcon, conTimes, llToServer
                )
            }

            BaseService.State.Stopping -> {
                lott1.playAnimation()
                lott1.repeatCount = 10
                conText.text = "Stopping..."
                conText.visibility = View.INVISIBLE
                fabDaiTi.text = "Stopping..."
                conTimes.visibility = View.VISIBLE
                lottSuccIcon.visibility = View.GONE
                setViewsEnabled(
                    false, fab, lott1, conText, mainToMe,
                    mainToSpeed, fabDaiTi, lottSuccIcon, conTimes, llToServer
                )
            }

            else -> {
                // Any state other than Connected, Connecting and Stopping lands here, Idle and
                // Stopped included. It resets the labels and ends the timer binding.
                lott1.cancelAnimation()
                conText.text = "CONNECT"
                conText.visibility = View.VISIBLE
                fabDaiTi.text = "Tap to connect"
                conTimes.visibility = View.INVISIBLE
                unbindTimerService()
                lottSuccIcon.visibility = View.GONE
                // lottSuccIcon is left out of this list. It is hidden in this branch.
                setViewsEnabled(
                    true, fab, lott1, conText, mainToMe,
                    mainToSpeed, fabDaiTi, conTimes, llToServer
                )
            }
        }
        // The order matters: this.state still holds the previous state here, which lets the fab
        // see the transition from old to new.
        fab.changeState(state, this.state, animate)
        stats.changeState(state, animate)
        if (msg != null) snackbar(
            getString(
                R.string.vpn_error,
                msg
            )
        ).show()
        this.state = state
        ProfilesFragment.instance?.profilesAdapter?.notifyDataSetChanged()
        stateListener?.invoke(state)
    }

    /**
     * Views must be looked up before the changeState call near the end, because changeState
     * touches all the lateinit views and would throw on any that are not yet assigned.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Drawing edge to edge leaves the snackbar holder and the fab margin to handle system
        // insets through their listeners.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.layout_main)
        snackbar = findViewById(R.id.snackbar)
        ViewCompat.setOnApplyWindowInsetsListener(snackbar, ListHolderListener)
        stats = findViewById(R.id.stats)
        stats.setOnClickListener {
            firstAutoConnect.removeCallbacks(autoRun)
            // The connection test is only run while connected, but any tap still cancels the
            // automatic connect.
            if (state == BaseService.State.Connected) stats.testConnection()
        }
        homePageShow = findViewById(R.id.home_page)
        // On recreation the fragment manager restores the fragments itself. Adding
        // VpnHomeFragment again would duplicate it. It stays off the back stack, so back on the
        // home screen asks to exit.
        if (savedInstanceState == null) {
            OnCreateCallbackTwo(this).invoke()
        }
        // Runs on every back-stack change. A visible ProfilesFragment on top keeps the home panel
        // hidden. Any other top, including an empty holder after a pop, shows the cached back ad
        // and passes the two callback objects.
        supportFragmentManager.addOnBackStackChangedListener {
            val topFragment =
                supportFragmentManager.findFragmentById(R.id.fragment_holder)
            if (topFragment is ProfilesFragment && topFragment.isVisible) {
                setButtonVisibility(false)
            } else {
                CacheMyInterstitialAd.showCacheAd(
                    this,
                    MyConfigTools.allBack,
                    OnCreateCallbackOne(this),
                    OnCreateCallbackTwo(this)
                )
            }
        }
        homeNative = findViewById(R.id.home_native)
        chooseCityIcon = findViewById(R.id.choose_city_icon)
        chooseCity = findViewById(R.id.choose_city)

        lottSuccIcon = findViewById(R.id.lott_succ_icon)
        llToServer = findViewById(R.id.ll_to_server)
        // Opening the server list hides the home panel first, so the fragment shows alone. Back
        // pops it through the listener above.
        llToServer.setOnClickListener {
            firstAutoConnect.removeCallbacks(autoRun)
            setButtonVisibility(false)
            displayFragment(ProfilesFragment())
        }
        mainToMe = findViewById(R.id.main_to_me)
        mainToMe.setOnClickListener {
            firstAutoConnect.removeCallbacks(autoRun)
            startActivity(Intent(this, MineActivity::class.java))
        }
        mainToSpeed = findViewById(R.id.main_to_speed)
        mainToSpeed.setOnClickListener {
            firstAutoConnect.removeCallbacks(autoRun)
            startActivity(Intent(this, SpeedTestActivity::class.java))
        }

        chooseCity.setOnClickListener {
            firstAutoConnect.removeCallbacks(autoRun)
            setButtonVisibility(false)
            displayFragment(ProfilesFragment())
        }

        conTimes = findViewById(R.id.timers)
        fabDaiTi = findViewById(R.id.fab_daiti)
        conText = findViewById(R.id.con_text)
        lott1 = findViewById(R.id.lott_main1)
        fab = findViewById(R.id.fab)
        fab.initProgress(findViewById(R.id.fabProgress))
        // The fab and the five views below all share one handler: cancel the automatic connect,
        // then toggle.
        fab.setOnClickListener {
            firstAutoConnect.removeCallbacks(autoRun)
            toggle()
        }
        conText.setOnClickListener {
            firstAutoConnect.removeCallbacks(autoRun)
            toggle()
        }
        lott1.setOnClickListener {
            firstAutoConnect.removeCallbacks(autoRun)
            toggle()
        }
        lottSuccIcon.setOnClickListener {
            firstAutoConnect.removeCallbacks(autoRun)
            toggle()
        }
        conTimes.setOnClickListener {
            firstAutoConnect.removeCallbacks(autoRun)
            toggle()
        }

        fabDaiTi.setOnClickListener {
            firstAutoConnect.removeCallbacks(autoRun)
            toggle()
        }
        ViewCompat.setOnApplyWindowInsetsListener(fab) { v, insets ->
            val config = v.layoutParams as ViewGroup.MarginLayoutParams
            // Bottom margin is the navigation bar inset plus the standard fab margin. For example,
            // a 48 px bar and a 16 px dimension give 64 px.
            config.bottomMargin = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom +
                    resources.getDimensionPixelOffset(R.dimen.mtrl_bottomappbar_fab_bottom_margin)
            v.layoutParams = config
            insets
        }
        // Starts in Idle without animation, so the fab and stats bar begin in a known state before
        // the service reports its real one.
        changeState(
            BaseService.State.Idle,
            animate = false
        ) // reset everything to init state
        // Binding the connection later triggers onServiceConnected, which replaces this Idle with
        // the service's actual state.
        connection.connect(this, this)
        DataStore.publicStore.registerChangeListener(this)
        backPressedCall()
        val allProfile = ProfileManager.getAllProfiles()
        // A profile is created from the remote config only when the profile list is non-null and
        // empty. A null list skips this step.
        if (allProfile != null && allProfile.isEmpty()) {
            useFilterJsonFromString(
                FirebaseHelper.getConfigByKey(
                    MyConfigTools.vpnKey
                )
            )
        }
        homeMyNativeAd.refreshAd(this, homeNative)
        cacheBackAdLoad()
        // Connects automatically after 3333 ms unless a tap, back press or onDestroy removes
        // autoRun first.
        firstAutoConnect.postDelayed(autoRun, 3333)
    }
    override fun onStart() {
        super.onStart()
        // The 500 ms bandwidth timeout applies only between onStart and onStop, where it is set
        // back to 0.
        connection.setBandwidthTimeout(500)
    }

    override fun onStop() {
        connection.setBandwidthTimeout(0)
        super.onStop()
    }

    /**
     * Tears down in reverse of onCreate: the pending auto-connect, the preference listener, the
     * service connection and the native ad.
     */
    override fun onDestroy() {
        super.onDestroy()
        firstAutoConnect.removeCallbacks(autoRun)
        DataStore.publicStore.unregisterChangeListener(this)
        connection.disconnect(this)
        homeMyNativeAd.onDestroy()
    }
    /**
     * Ctrl+G toggles and Ctrl+T tests the connection. Other keys go to the current
     * ToolbarFragment's menu, and the method returns false when no such fragment or toolbar
     * exists.
     */
    override fun onKeyShortcut(keyCode: Int, event: KeyEvent): Boolean {
        return when {
            keyCode == KeyEvent.KEYCODE_G && event.hasModifiers(KeyEvent.META_CTRL_ON) -> {
                toggle()
                true
            }

            keyCode == KeyEvent.KEYCODE_T && event.hasModifiers(KeyEvent.META_CTRL_ON) -> {
                stats.testConnection()
                true
            }

            else -> {
                val currentFragment =
                    supportFragmentManager.findFragmentById(R.id.fragment_holder) as? ToolbarFragment
                val menu = currentFragment?.toolbar?.menu ?: return false
                // Qwerty shortcuts are used unless the key's device reports a numeric keyboard.
                menu.setQwertyMode(
                    KeyCharacterMap.load(event.deviceId).keyboardType !=
                            KeyCharacterMap.NUMERIC
                )
                menu.performShortcut(keyCode, event, 0)
            }
        }
    }

    override fun onServiceConnected(service: IShadowsocksService) {
        changeState(
            try {
                // The service reports its state as an ordinal into BaseService.State. A
                // RemoteException during the read falls back to Idle.
                BaseService.State.values()[service.state]
            } catch (_: RemoteException) {
                BaseService.State.Idle
            }
        )
    }

    override fun onServiceDisconnected() = changeState(BaseService.State.Idle)

    /**
     * Rebinds from scratch so callbacks resume after the service process dies.
     */
    override fun onBinderDied() {
        connection.disconnect(this)
        connection.connect(this, this)
    }

    /**
     * Set the enabled state of multiple views.
     */
    internal fun setViewsEnabled(
        enabled: Boolean,
        vararg views: View
    ) {
        for (v in views) setViewAndChildrenEnabled(v, enabled)
    }

    /**
     * Set the enabled state of a view and, if it is a ViewGroup, all its children.
     */
    private fun setViewAndChildrenEnabled(
        view: View,
        enabled: Boolean
    ) {
        view.isEnabled = enabled
        view.isClickable = enabled
        if (view is ViewGroup) {
            // Recurses depth first, so every descendant of a disabled group also stops taking
            // clicks, not just the group itself.
            for (i in 0 until view.childCount) setViewAndChildrenEnabled(
                view.getChildAt(i),
                enabled
            )
        }
    }

    private fun toggle() {
        // When the state can stop, this only shows the stopping UI and schedules an ad after 1333
        // ms. Otherwise it asks for the VPN start through the connect launcher.
        if (state.canStop) {
            Handler(Looper.getMainLooper()).postDelayed({
                MyInterstitialAd(
                    this,
                    MyConfigTools.disSucced,
                    ToggleDisingOne(this),
                    ToggleDisingTwo(this)
                ).loadAndShowByPosition(true)
            }, 1333)
            lott1.playAnimation()
            lott1.repeatCount = 10
            conText.text = "stopping"
            fabDaiTi.text = "stopping"
            lottSuccIcon.visibility = View.GONE
            conTimes.visibility = View.VISIBLE
            // lottSuccIcon is not in this list and stays at its current enabled state, though it
            // is hidden just above.
            setViewsEnabled(
                false, fab, lott1, conText, mainToMe,
                mainToSpeed, fabDaiTi, conTimes, llToServer
            )
        } else connect.launch(null)
    }

    /**
     * Used as the body of autoRun and after a server is chosen, so both paths start the VPN the
     * same way as a tap does.
     */
    private fun launchConnect() {
        connect.launch(null)
    }

    private fun backPressedCall() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                firstAutoConnect.removeCallbacks(autoRun)

                // Fragments on the back stack are popped one per press. The exit rule below
                // applies only on the bare home screen.
                if (supportFragmentManager.backStackEntryCount > 0) {
                    // If there are fragments in the back stack, pop the top fragment
                    supportFragmentManager.popBackStack()
                } else {
                    // No fragments in the back stack, handle the app exit logic
                    if (isBackPressedOnce) {
                        // Exit app or perform other actions
                        finishAffinity()
                    } else {
                        // The first press arms the flag. A second press within 2000 ms calls
                        // finishAffinity. For example, presses at 0 s and 1.5 s exit, while
                        // presses at 0 s and 2.5 s only show the toast again.
                        isBackPressedOnce = true
                        Toast.makeText(
                            applicationContext,
                            "Press the back again to exit.",
                            Toast.LENGTH_SHORT
                        ).show()
                        backPressHandler.postDelayed({ isBackPressedOnce = false }, 2000)
                    }
                }
            }
        })
    }

    /**
     * Connects a socket on the IO dispatcher with a default 5000 ms timeout and returns null on
     * any exception. The finally block closes the socket in both outcomes.
     */
    private suspend fun isServerReachable(
        host: String,
        port: Int,
        timeout: Int = 5000
    ): Any? = withContext(Dispatchers.IO) {
        var socket: Socket? = null
        try {
            socket = Socket()
            socket.connect(InetSocketAddress(host, port), timeout)
            socket
        } catch (e: Exception) {
            null
        } finally {
            socket?.close()
        }
    }

    /**
     * Builds a Server from the JSON, tags it with the optional city, saves it as a profile, then
     * rebinds the connection so the service callbacks run again.
     */
    fun useFilterJsonFromString(
        jsonString: String,
        city:String? = null
    ) {
        // The launch runs on the main dispatcher, so the profile work here shares the UI thread.
        CoroutineScope(Dispatchers.Main).launch {
            val server = Server().from(jsonString)
            server.city = city;
            ProfileManager.createProfile(server)
            ProfileManager.getProfile(Core.activeProfileIds.firstOrNull() ?: 1)
            connection.disconnect(this@MainActivity)
            connection.connect(this@MainActivity, this@MainActivity)
        }
    }
    companion object {
        private var stateListener: ((BaseService.State) -> Unit)? = null
    }

    override fun onPreferenceDataStoreChanged(
        store: PreferenceDataStore,
        key: String
    ) {
        // Only the serviceMode key triggers a rebind. Every other key is ignored.
        if (key == "serviceMode") {
            // Reconnect.
            connection.disconnect(this)
            connection.connect(this, this)
        }
    }

    /**
     * Loads an interstitial for the same allBack position that the back-stack listener shows. It
     * passes false, where the other call sites pass true.
     */
    private fun cacheBackAdLoad() {
        val cacheBackAd = MyInterstitialAd(
            this,
            MyConfigTools.allBack,
            CacheBackAdLoadCallbackOne,
            CacheBackAdLoadCallbackTwo
        )
        cacheBackAd.loadAndShowByPosition(false)
    }

    fun displayFragment(fragment: Fragment) {
        // Each call replaces the holder and pushes a back-stack entry named after the class, so
        // back pops it. commitAllowingStateLoss keeps the commit from throwing if state was
        // already saved.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_holder, fragment)
            .addToBackStack(fragment.javaClass.simpleName)
            .commitAllowingStateLoss()
    }

    /**
     * Hides or shows the whole home panel. The fragment holder is not affected.
     */
    fun setButtonVisibility(visible: Boolean) {
        if (visible) {
            homePageShow.visibility = View.VISIBLE
        } else {
            homePageShow.visibility = View.GONE
        }
    }

    /**
     * Called with the chosen server's text. It updates the label with a fixed flag image and
     * starts the connect flow at once.
     */
    override fun onFragmentInteraction(data: String) {
        chooseCity.text = data
        chooseCityIcon.setImageResource(R.drawable.flags_us)
        launchConnect()
        Toast.makeText(this, "reconnecting...", Toast.LENGTH_SHORT).show()
    }
}
