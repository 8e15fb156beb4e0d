// Stand-in for session replay's text-layout wrapper: keeps the TextView's layout.
package cn.thinkingdata.analytics.tasks

import android.text.Layout

class a_2(@JvmField val layout: Layout, private val kind: Int)
