/*
 * Fills the mine screen with four text rows: rate, privacy policy, share and terms. Views are
 * bound in onCreateView and listeners are attached in onViewCreated, so the lateinit fields are
 * set before any click can reach them. The policy and terms links open through one lazily built
 * Custom Tab intent. The rate row opens a dialog that sends high ratings to the Play in-app review
 * flow and answers low ones with a toast.
 */
package com.daldatro.ooxx

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsIntent.COLOR_SCHEME_DARK
import androidx.browser.customtabs.CustomTabsIntent.COLOR_SCHEME_LIGHT
import androidx.browser.customtabs.CustomTabsIntent.COLOR_SCHEME_SYSTEM
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.fragment.app.Fragment
import com.google.android.play.core.review.ReviewException
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory

class MineFragment : Fragment() {

    private lateinit var ivStar: TextView
    private lateinit var ivPolicy: TextView
    private lateinit var ivShare: TextView
    private lateinit var ivTerms: TextView

    /**
     * When no installed app can handle the intent, the address is shown in a toast instead of the
     * page opening.
     */
    fun launchUrl(uri: String) {
        try {
            customTabsIntent.launchUrl(requireContext(), uri.toUri())
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(requireContext(), uri, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The intent is built on first use and needs an attached fragment because of requireContext.
     * Its toolbar colors are resolved once and kept for the life of this fragment instance.
     */
    private val customTabsIntent: CustomTabsIntent by lazy {
        CustomTabsIntent.Builder().apply {
            // The system scheme makes the tab follow the device's light or dark setting and pick
            // the matching parameters registered below.
            setColorScheme(COLOR_SCHEME_SYSTEM)
            setColorSchemeParams(
                COLOR_SCHEME_LIGHT,
                CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(ContextCompat.getColor(requireContext(), R.color.light_color_primary))
                    .build()
            )
            setColorSchemeParams(
                COLOR_SCHEME_DARK,
                CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(ContextCompat.getColor(requireContext(), R.color.dark_color_primary))
                    .build()
            )
        }.build()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val root = inflater.inflate(R.layout.fragment_mine_page, container, false)
        ivStar = root.findViewById<TextView>(R.id.mine_star)
        ivPolicy = root.findViewById<TextView>(R.id.mine_pri)
        ivShare = root.findViewById<TextView>(R.id.mine_share)
        ivTerms = root.findViewById<TextView>(R.id.mine_terms)

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setClickListeners()
    }

    private fun setClickListeners() {
        ivStar.setOnClickListener {

            openRateStar()
        }

        ivPolicy.setOnClickListener {
            launchUrl("https://docs.example/privacy")
        }

        ivShare.setOnClickListener {
            // The shared text is the app name followed by a Play Store details link built from the
            // package name. If the fragment has no activity at that moment, the link ends in
            // "null".
            val intent: Intent = Intent()
                .setAction(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(
                    Intent.EXTRA_TEXT, "\n${getString(R.string.app_name)}\n\n" +
                            "https://play.google.com/store/apps/details?id=${activity?.packageName}"
                )
            // Wrapping the intent in a chooser makes the system show the app picker on every
            // share, even if the user set a default.
            startActivity(Intent.createChooser(intent, "choose one."))
        }

        ivTerms.setOnClickListener {
            launchUrl("https://docs.example/terms")
        }
    }

    private fun openRateStar() {
        val inflater = layoutInflater
        // With a null parent, the root's layout params in rate_star are not applied, and the
        // AlertDialog sizes the view.
        val view = inflater.inflate(R.layout.rate_star, null)
        val closeRate: ImageView = view.findViewById(R.id.close_rate)
        val ratingBar: RatingBar = view.findViewById(R.id.ratingBar)
        val builder = AlertDialog.Builder(requireContext())
        builder.setView(view)

        val dialog = builder.create()

        // The transparent window background lets the custom layout's own shape show instead of the
        // default dialog frame.
        dialog.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))

        closeRate.setOnClickListener {
            dialog.dismiss()
        }

        ratingBar.onRatingBarChangeListener =
            RatingBar.OnRatingBarChangeListener { _, rating, fromUser ->
                if (fromUser) {
                    // A rating of 4.0 or 4.5 goes to the review flow, while 3.5 or lower gets the
                    // toast.
                    if (rating >= 4) {
                        val manager = ReviewManagerFactory.create(requireContext())
                        val request = manager.requestReviewFlow()

                        // The review request completes asynchronously, while the dialog is
                        // dismissed at once without waiting for it.
                        request.addOnCompleteListener { task ->
                            if (task.isSuccessful) {
                                val reviewInfo = task.result as ReviewInfo
                                // Play decides whether the review sheet actually appears, and the
                                // completion of the flow does not report whether the user left a
                                // review.
                                val flow = manager.launchReviewFlow(requireActivity(), reviewInfo)
                                flow.addOnCompleteListener { _ -> }
                            } else {
                                val reviewErrorCode = (task.exception as ReviewException).errorCode
                            }
                        }
                        dialog.dismiss()
                    } else {
                        Toast.makeText(
                            requireContext(),
                            "Thank you for your feedback; we will strive to do better.",
                            Toast.LENGTH_LONG
                        )
                            .show()
                        dialog.dismiss()
                    }
                }
            }

        dialog.show()
    }
}
