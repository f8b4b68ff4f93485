/*
 * Stateless helpers for Android UI and formatting. They convert dp to pixels using either the
 * context's or the system's display metrics, set runtime text on a TextView, look up the fragment
 * shown in the navigation host, format epoch seconds as dates, and map rating codes to drawables.
 * Each one reads only its arguments and the Android resources or managers it is given.
 */
package org.veltevio.android.utils

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.veltevio.android.R
import timber.log.Timber

fun Context.dpToPx(dp: Int): Int {
    // toInt truncates, so 1 dp at density 1.5 gives 1 px, not 2.
    return (dp * resources.displayMetrics.density).toInt()
}

fun dpToPxSystem(dp: Int): Int {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        dp.toFloat(),
        Resources.getSystem().displayMetrics
    ).toInt()
}

fun TextView.setRuntimeText(runtimeInSeconds: Int, isFromDetails: Boolean = false) {
    val hours = runtimeInSeconds / 3600
    // Example: 5430 seconds gives hours 1 and minutes 30, because 5430 % 3600 = 1830 and 1830 / 60
    // = 30; leftover seconds are dropped.
    val minutes = runtimeInSeconds % 3600 / 60

    Timber.d("toHumanReadableTime: $runtimeInSeconds")

    this.text = if (hours > 0) {
        context.getString(R.string.movie_runtime_hours_minutes, hours, minutes)
    } else {
        context.getString(R.string.movie_runtime_hours_minutes, 0, minutes)
    }
    this.isVisible = !this.text.isNullOrEmpty() || isFromDetails
}

fun Context.asFragmentActivity(): FragmentActivity {
    // Unchecked cast: throws ClassCastException when the context is not a FragmentActivity, for
    // example an application context.
    return this as FragmentActivity
}

fun FragmentActivity.getCurrentFragment(): Fragment? {
    val navHostFragment =
        supportFragmentManager.findFragmentById(R.id.nav_main_fragment) as NavHostFragment

    Timber
        .d("getCurrentFragment: $this")

    // Returns the first child of the nav host's fragment manager, or null when it holds none.
    return navHostFragment.childFragmentManager.fragments.firstOrNull()
}

fun formatEpochSeconds(epochSeconds: Long, format: String): String {
    val calendar = Calendar.getInstance().apply {
        timeInMillis = epochSeconds * 1000 // Converte para milissegundos
    }


    // Define o fuso horário
    val sdf = EpgFunctions.applyTimeZone(SimpleDateFormat(format, Locale.getDefault()), "UTC")

    return sdf.format(calendar.time)
}

fun getCertificateDrawable(certificaton: String): Int {
    // Both the letter code and its numeric equivalent map to the same drawable, and any unlisted
    // code falls back to the L drawable.
    return when (certificaton) {
        "G", "10" -> R.drawable.certificate_10
        "PG", "12" -> R.drawable.certificate_12
        "PG-13", "14" -> R.drawable.certificate_14
        "R", "16" -> R.drawable.certificate_16
        "NC-17", "18" -> R.drawable.certificate_18
        "NR", "L" -> R.drawable.certificate_l


        else -> R.drawable.certificate_l // Retornar um recurso padrão apropriado
    }

}
