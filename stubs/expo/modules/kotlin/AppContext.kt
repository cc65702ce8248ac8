// Stand-in for the Expo runtime's AppContext: what the host hands each module, here its Android Context.
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?)
