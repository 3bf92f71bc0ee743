package unnamed

import com.zalvatro.btv11.R

/** The app's drawables by the names the screens use. */
object AppDrawables {
    val logo: Int = R.drawable.logo
}
